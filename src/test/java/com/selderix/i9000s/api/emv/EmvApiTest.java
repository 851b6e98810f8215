package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsatix.kernel.CardSlots;
import com.garsatix.kernel.TestCard;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(TerminalTestRunner.class)
public class EmvApiTest {

    @Test
    public void smoke() {
        CardSlots.clear();
        EmvApi api = new EmvApi(null);
        assertTrue(api.getEMVLibVers().startsWith("UVOPEV300"));
        CardSlots.insert(TestCard.visaChip());
        Hashtable<String, Object> d = new Hashtable<>();
        d.put("checkCardTimeout", "2000");
        api.checkCard(d);
    }
}
