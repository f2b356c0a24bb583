package exceptions;

public final class ExceptionFormatter {

    /**
     * The exception's simple class name, followed by its message when it has one.
     */
    public static String format(Throwable t) {
        String message = t.getMessage();
        return message == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + message;
    }
}
