package com.ralnovan.vezuzerno.drawer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 50: the phone and date masks the forms use
@RunWith(RobolectricTestRunner.class)
public class MaskFormatterTest {

    @Test
    public void phoneMaskWritesLiteralsAndTruncates() {
        MaskFormatter phone = new MaskFormatter("+7 (###) ###-##-##");
        assertEquals("+7 (912) 345-67-89", phone.format("+7 (9123456789"));
        assertEquals("+7 (", phone.format("+7 ("));
        assertEquals("+7 (912) 345-67-89", phone.format("+7 (912) 345-67-8901"));
    }

    @Test
    public void dateMaskStopsAtRejectedCharacter() {
        MaskFormatter date = new MaskFormatter("##.##.####");
        assertEquals("12.03.2024", date.format("12032024"));
        assertEquals("12.0", date.format("120x3"));
        assertEquals("", date.format(null));
    }
}
