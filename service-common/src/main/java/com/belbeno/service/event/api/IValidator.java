package com.belbeno.service.event.api;

import com.belbeno.service.event.ValidationResult;

/**
 * Allows for arbitrary objects to be specified so as
 * to be validated and handle whether or not the specified
 * object is considered "acceptable" or not.
 * 
 *
 * @param <T> the type of object to validate
 */
public interface IValidator<T> {

	/**
	 * Validates the object and return a ValidationResult
	 * if the specified object was valid or not and a reason
	 * why the operation failed.
	 * 
	 * @param objectToValidate validation object
	 * @return the validation result
	 */
    ValidationResult validate(T objectToValidate);
}
