package com.FensaLio.WebServices;

/**
 * Kept by FormViewController, which only creates it; it has no members of its own.
 */
public class USAdditions {
}
