package com.qualara.work.spssb;

/**
 * A mode defined for Syntax runs 1) Scheduled - Used by SPSSB to define a Syntax file retrieved from the Repository 
 * 2) Submitted - Used by SPSSB to define a Syntax file submitted directly through the UI 
 *                (bypassing the Repository)
 *                
 */
public enum SpssSyntaxMode {
	/**
	 * The schedule parameters helper's constructors choose the mode; setMode can change it later.
	 */
	SCHEDULED, SUBMITTED;
}
