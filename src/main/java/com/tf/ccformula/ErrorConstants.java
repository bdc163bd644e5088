package com.tf.ccformula;

/**
 * This is a communal sharable set of constants, which hold the names
 * and text of the 7 Excel error constants.
 */
public
interface ErrorConstants {
	byte DIV_ZERO        		= 0x0;
    byte NOT_AVAILABLE			= 0x1;
    byte NAME					= 0x2;
    byte NULL					= 0x3;
    byte NUMBER					= 0x4;
    byte REFERENCE				= 0x5;
    byte VALUE  				= 0x6;

	byte codeBytes [] = { 7, 42, 29, 0, 36, 23, 15 };

	char errorTexts[][] = {
			{'#','D','I','V','/','0', '!'},
    		{'#','N','/','A'},
    		{'#','N','A','M','E','?'},
    		{'#','N','U','L','L','!'},
    		{'#','N','U','M','!'},
    		{'#','R','E','F','!'},
    		{'#','V','A','L','U','E','!'}
    	};
   
    byte codeToIndex [] = { 1, 6, 4, 0, 5, 3, 2 };
    byte indexToCode [] = { NULL, DIV_ZERO, VALUE, REFERENCE, NAME, NUMBER, NOT_AVAILABLE };

}
