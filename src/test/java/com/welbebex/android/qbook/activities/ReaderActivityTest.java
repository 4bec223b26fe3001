package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;

import com.welbebex.android.qbook.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    @Test
    public void goToPageShowsThatPage() {
        ReaderActivity reader = Reader.start();
        reader.goToPage(3);
        Reader.page(reader, 3);
        assertEquals(2, reader.viewPager.getCurrentItem());
    }
}
