/*
 * Checks OrderHelper's mouth, blink, pass-record, score and upload-event rules as plain JUnit.
 * helper is the shared instance from getInstance, so state would carry over between tests unless
 * clear resets it and sets the living controller again before each one. passRecords reaches the
 * private passRecord list by reflection to set how many orders count as passed.
 */
package com.mirerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirerio.antifake.OrderHelper;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * OrderHelper's rules as its comments state them.
 */
public class OrderHelperTest {
    private final OrderHelper helper = OrderHelper.getInstance();

    @Before
    public void clear() {
        helper.clearOrderHelper();
        helper.setLivingController(2);
    }

    @SuppressWarnings("unchecked")
    private void passRecords(int count) throws Exception {
        // Nothing in the module records a passed order yet, so the test fills the list itself.
        Field field = OrderHelper.class.getDeclaredField("passRecord");
        field.setAccessible(true);
        List<Boolean> records = (List<Boolean>) field.get(helper);
        records.clear();
        for (int i = 0; i < count; i++) {
            records.add(true);
        }
    }

    @Test
    public void mouthClosesBelowTwoTenthsAndOpensOnRisingValuesPastTheThreshold() {
        assertTrue(helper.isClose(0.19f));
        // The closed limit is exclusive: 0.19 is closed, 0.2 is not.
        assertFalse(helper.isClose(0.2f));

        assertFalse(helper.isOpen(0.1f));
        assertFalse(helper.isOpen(0.2f));
        // isOpen depends on earlier calls: 0.1, then 0.2, then 0.3 gives true only on the rising
        // third reading.
        assertTrue(helper.isOpen(0.3f));

        // Clearing empties that history, so 0.3 as the first reading is false.
        helper.clearOrderHelper();
        assertFalse(helper.isOpen(0.3f));
        assertFalse(helper.isOpen(0.1f));
        // After the dip the window restarts from 0.1, so one more rise is enough.
        assertTrue(helper.isOpen(0.35f));
    }

    @Test
    public void blinkNeedsTwoToFiveClosedReadingsThenAnOpenOne() {
        helper.setBlingkParam(new ArrayList<>(Arrays.asList(1f, 0f, 0f, 1f)));
        // Two closed readings between open ones make a blink.
        assertTrue(helper.isBlink());
        helper.setBlingkParam(new ArrayList<>(Arrays.asList(1f, 0f, 1f, 0f, 1f)));
        // Single closed readings never count.
        assertFalse(helper.isBlink());
        helper.setBlingkParam(new ArrayList<>(Arrays.asList(1f, 0f, 0f, 0f, 0f, 0f, 0f, 1f)));
        // Six closed readings exceed the limit of five.
        assertFalse(helper.isBlink());
    }

    @Test
    public void passRecordAndScoreCountPassedOrders() throws Exception {
        helper.setOrderNum(2);
        assertFalse(helper.checkPassRecord());
        assertEquals(0f, helper.calAntiScore(), 0f);
        passRecords(1);
        assertFalse(helper.checkPassRecord());
        // One pass of two orders scores 1/2 = 0.5.
        assertEquals(0.5f, helper.calAntiScore(), 0f);
        passRecords(3);
        assertTrue(helper.checkPassRecord());
        // Three passes of two would be 1.5, but the score stops at 1.
        assertEquals(1f, helper.calAntiScore(), 0f);
        helper.setOrderNum(0);
        assertTrue(helper.checkPassRecord());
        // With zero orders the check passes and the score is 0, not a division by zero.
        assertEquals(0f, helper.calAntiScore(), 0f);
    }

    @Test
    public void uploadEventIsThreeToFiveClampedBelowTheOrderCount() {
        helper.setOrderNum(10);
        for (int i = 0; i < 20; i++) {
            int event = helper.getRandomUploadEvent();
            assertTrue(event >= 3 && event <= 5);
        }
        helper.setOrderNum(4);
        // Clamped to the order count minus one: 4 orders give 3.
        assertEquals(3, helper.getRandomUploadEvent());
        helper.setOrderNum(2);
        // 2 orders give 1, below the floor of 3.
        assertEquals(1, helper.getRandomUploadEvent());
    }
}
