/*
 * Declares four public string constants, each equal to its own name, so a key's text always
 * matches its constant.
 */
package com.pelreren.jss.frontend;

/**
 * Keys used for the save verification prompt.
 */
public class SaveVerification {
	public static final String FIELD_CONFIRM_SUBMIT = "FIELD_CONFIRM_SUBMIT";
	public static final String PROMPT_FOR_SAVE_VERIFICATION = "PROMPT_FOR_SAVE_VERIFICATION";
	public static final String SAVE_VERIFICATION_TITLE = "SAVE_VERIFICATION_TITLE";
	public static final String SAVE_VERIFICATION_CONTENT = "SAVE_VERIFICATION_CONTENT";
	
}
