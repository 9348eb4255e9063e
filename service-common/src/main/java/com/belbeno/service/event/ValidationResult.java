package com.belbeno.service.event;

/**
 * Result of a particular validation operation;  returns whether
 * a particular object is considered valid or not, and if not;  will
 * provide a reason.
 * 
 *
 */
public final class ValidationResult {

	private final boolean m_status;
	private final String m_reason;
	
	/**
	 * Returns whether the validation of the specified
	 * object succeeded or not.
	 * 
	 * @return is valid
	 */
	public boolean isValid() {
		return m_status;
	}
	
	/**
	 * If validation failed; return the reason
	 * 
	 * @return the reason for the failure
	 */
	public String getReason() {
		return m_reason;
	}
	
	/**
	 * Convenience method that returns a ValidationResult
	 * when the object passed validation
	 * 
	 * @return new ValidationResult with a passed status
	 */
	public static ValidationResult validationPassed() {
		// A passed result always has a null reason, so check isValid before using getReason.
		return new ValidationResult(true, null);
	}
	
	/**
	 * Convenience method that returns a ValidationResult
	 * when the object failed validation
	 * 
	 * @param reason the reason for the failure
	 * 
	 * @return new ValidationResult with a false status; and the specified reason
	 */
	public static ValidationResult validationFailed(final String reason) {
		// The reason is not checked, so even a failed result may carry a null reason.
		return new ValidationResult(false, reason);
	}
	
	/**
	 * Constructor that instantiates a ValidationResult
	 * with the specified properties
	 * 
	 * @param status if the result successfully passed or fail validation
	 * @param reason the reason why the validation failed
	 */
	private ValidationResult(final boolean status, final String reason) {
		// Being private, this is reached only through the two factories above.
		m_status = status;
		m_reason = reason;
	}
	

}
