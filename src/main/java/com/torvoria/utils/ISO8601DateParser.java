/*
 * Converts ISO-8601 timestamps that carry an offset into Date, reporting bad input as a checked
 * ParseException.
 */
package com.torvoria.utils;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class ISO8601DateParser {

	public static Date parse(String input) throws ParseException {
		try {
			return Date.from(OffsetDateTime.parse(input).toInstant());
		} catch (DateTimeParseException e) {
			// Keeps the error index from the java.time parser, so callers see where parsing
			// failed.
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}
}
