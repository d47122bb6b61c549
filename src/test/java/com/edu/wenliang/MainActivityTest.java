package com.edu.wenliang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.edu.wenliang.common.Config;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheLogoLoadsThePageAndHidesTheLogoAfterThreeSeconds() throws Exception {
        assertEquals(View.VISIBLE, view(R.id.imgLogo).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.uVideoPlayer).getVisibility());
        assertNotNull(bridge());
        assertEquals(Config.webUrl, lastUrl());
        Thread.sleep(3200);
        idle();
        assertEquals(View.GONE, view(R.id.imgLogo).getVisibility());
    }
}
