/*
 * Starts with an empty user directory and checks the license defaults. Device tokens run out after
 * sixteen borrows while channel tokens remain, the validation provider in the Lookup is a
 * LicenseValidationProvider, and validation reports invalid.
 */
package com.norteto.cms.license.light.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norteto.cms.license.api.License;
import com.norteto.cms.license.api.Token;
import com.norteto.cms.license.api.TokenStore;
import com.norteto.cms.license.api.TokenType;
import com.norteto.cms.license.spi.ValidationProvider;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openide.util.Lookup;

public class DemoLicenseTest {

    @Test
    public void unlicensedCmsGetsSixteenDemoDevicesAndIsInvalid() throws Exception {
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
        TokenStore tokens = License.tokens();
        List<Token> held = new ArrayList<Token>();
        // Borrows with i from 0 to 15, sixteen in all, so the hasToken check that follows must
        // find no device token left.
        for (int i = 0; i < 16; i++) {
            held.add(tokens.borrowToken(TokenType.DEVICE));
        }
        assertFalse(tokens.hasToken(TokenType.DEVICE));
        assertTrue(tokens.hasToken(TokenType.CHANNEL));

        assertTrue(Lookup.getDefault().lookup(ValidationProvider.class) instanceof LicenseValidationProvider);
        assertFalse(License.validation().isValid());
        // Keeps the borrowed tokens referenced until the end of the test.
        assertTrue(held.size() == 16);
    }
}
