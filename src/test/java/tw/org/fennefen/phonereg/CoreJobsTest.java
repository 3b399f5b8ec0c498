package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Jobs J1-J10: the start, the hospital list and the hospital's main menu. */
public class CoreJobsTest extends AppTestBase {

    @Test
    public void launchShowsTheThreeHospitals() {
        launchMain();
        Activity main = stack.get(0).activity;
        String[] names = main.getResources().getStringArray(R.array.hospital_name_title);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainView).getVisibility());
        assertEquals(names[0], ((TextView) main.findViewById(R.id.item_text_01)).getText().toString());
        assertEquals(names[1], ((TextView) main.findViewById(R.id.item_text_02)).getText().toString());
        assertEquals(names[2], ((TextView) main.findViewById(R.id.item_text_03)).getText().toString());
    }
}
