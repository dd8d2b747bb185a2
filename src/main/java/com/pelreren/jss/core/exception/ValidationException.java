package com.pelreren.jss.core.exception;

/**
 * A request the services reject, with the reason, the field at fault (null when the request as a
 * whole is at fault) and the problems found.
 */
public class ValidationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final ReasonCode reasonCode;
    private final String field;

    public ValidationException(ReasonCode reasonCode, String message)
    {
        // The field is left null because the request as a whole is at fault.
        this(reasonCode, null, message);
    }

    public ValidationException(ReasonCode reasonCode, String field, String message)
    {
        super(message);
        this.reasonCode = reasonCode;
        this.field = field;
    }

    /**
     * Rejects a request for several problems; the message lists them.
     */
    public ValidationException(ReasonCode reasonCode, Iterable<?> problems)
    {
        // The problems are joined with "; ", so [a, b] gives "a; b". No problems gives an empty
        // message.
        this(reasonCode, null, joinProblems(problems));
    }

    private static String joinProblems(Iterable<?> problems)
    {
        StringBuilder message = new StringBuilder();
        for (Object problem : problems)
        {
            // The separator goes only between items, never before the first one.
            if (message.length() > 0)
            {
                message.append("; ");
            }
            message.append(problem);
        }
        return message.toString();
    }
}
