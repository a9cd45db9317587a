/*
 * Checks ValidateTools' boolean rules for mobile numbers, email addresses and password length,
 * including that null gives false instead of throwing.
 */
package net.fenlalor.cloudapp.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Login-name and password rules of ValidateTools. */
public class ValidateToolsTest {

	@Test
	public void mobileNeedsElevenDigitsStartingWith13To19() {
		assertTrue(ValidateTools.Mobile("13800138000"));
		assertTrue(ValidateTools.Mobile("19912345678"));
		// Rejected: a second digit of 2, ten or twelve digits, a +86 prefix, a letter, empty and
		// null.
		for (String bad : new String[] { "12800138000", "1380013800", "138001380001", "+8613800138000",
				"1380013800a", "", null }) {
			assertFalse(bad, ValidateTools.Mobile(bad));
		}
	}

	@Test
	public void emailNeedsNameAtDomainWithSuffix() {
		assertTrue(ValidateTools.Email("a.b@x.cn"));
		assertTrue(ValidateTools.Email("user_1+tag@mail.example.com"));
		// Rejected: no dot after the @, an empty name, a space, nothing after the dot, two @ signs
		// and a bare mobile number.
		for (String bad : new String[] { "a@b", "@x.com", "a b@x.com", "a@x.", "a@@x.com", "13800138000", null }) {
			assertFalse(bad, ValidateTools.Email(bad));
		}
	}

	@Test
	public void passwordLengthSixToSixteen() {
		assertTrue(ValidateTools.Number_length("123456"));
		assertTrue(ValidateTools.Number_length("abcdefghij123456"));
		assertFalse(ValidateTools.Number_length("12345"));
		assertFalse(ValidateTools.Number_length("abcdefghij1234567"));
		assertFalse(ValidateTools.Number_length(null));
	}
}
