/*
 * Five scanner categories as plain constants, with no data or behaviour.
 */
package com.selmezo.core;

public enum ScanerType
{
	ALBUM,
	AUDIO,
	DOC,
	ZIP,
	SND
};
