/*
 * The outcome of a validation is an unmodifiable list of errors, collected in order by Builder;
 * the result is successful when that list is empty.
 */
package com.pelreren.jss.objects.system.sso.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of validating SSO settings: successful when no field was refused.
 */
public class ValidationResult
{
    private final List<ValidationError> validationErrors;

    private ValidationResult(List<ValidationError> validationErrors)
    {
        // The list cannot be modified through this result, and build passes in a fresh copy, so
        // later Builder calls leave built results unchanged.
        this.validationErrors = Collections.unmodifiableList(validationErrors);
    }

    public List<ValidationError> getValidationErrors()
    {
        return validationErrors;
    }

    public boolean isSuccess()
    {
        return validationErrors.isEmpty();
    }

    /** Collects errors, in the order added. */
    public static class Builder
    {
        private final List<ValidationError> errors = new ArrayList<>();

        public Builder addError(String fieldId, String message)
        {
            errors.add(new ValidationError(fieldId, message));
            return this;
        }

        public Builder addErrors(List<ValidationError> more)
        {
            // The errors are appended after the existing ones, for example to merge the result of
            // another validator.
            errors.addAll(more);
            return this;
        }

        public ValidationResult build()
        {
            return new ValidationResult(new ArrayList<>(errors));
        }
    }
}
