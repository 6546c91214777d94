package com.brivezo.meirongbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J7: the agreement screen lists its paragraphs through ProtocolAdapter. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void protocolListsItsParagraphs() {
        ProtocolActivity activity = Robolectric.setupActivity(ProtocolActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lv_text_pic);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(1, null, list)).getText().toString().startsWith("1. 用户注册"));
        assertEquals("协议声明", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }
}
