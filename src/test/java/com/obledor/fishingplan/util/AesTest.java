/*
 * Checks that AppFileUtils' cipher and in-memory decrypt undo each other with the password flag
 * both on and off. It also checks that AES.decrypt throws its own wrong-password exception instead
 * of returning garbage.
 */
package com.obledor.fishingplan.util;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AesTest {

    // both cipher pairs of AppFileUtils round-trip; a wrong password is told apart
    @Test
    public void storedFilesDecryptOnlyWithTheirKey() throws Exception {
        byte[] plain = "<kml>Вяча, северный берег</kml>".getBytes(StandardCharsets.UTF_8);
        // Both flag values are tried, since each selects a different key setup in AppFileUtils.
        for (boolean password : new boolean[]{true, false}) {
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            AppFileUtils.cipherStream(new ByteArrayInputStream(plain), encrypted, password,
                    RuntimeEnvironment.getApplication());
            // The output must differ from the input, or a copy that skipped encryption would pass.
            assertFalse(Arrays.equals(plain, encrypted.toByteArray()));
            assertArrayEquals(plain, IOUtils.toByteArray(AppFileUtils.transformStreamToMemory(
                    new ByteArrayInputStream(encrypted.toByteArray()), password, RuntimeEnvironment.getApplication())));
        }
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        AES.encrypt(128, "right".toCharArray(), new ByteArrayInputStream(plain), encrypted);
        // Encrypted with 128-bit AES under "right"; decrypting with "wrong" must fail with this
        // exception, not with a padding or stream error.
        assertThrows(AES.WrongPasswordException.class, () -> AES.decrypt("wrong".toCharArray(),
                new ByteArrayInputStream(encrypted.toByteArray()), new ByteArrayOutputStream()));
    }
}
