package juz.amma.lengkap.juz.amma.lengkap;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenSmokeTest {
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void open() {
        AudioScreens host = new AudioScreens();
        for (Class c : AudioScreens.ALL) {
            AndromoActivity a = (AndromoActivity) host.open(c).get();
            RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
            System.out.println("SMOKE " + c.getSimpleName() + " items=" + (r.getAdapter() == null ? "null" : r.getAdapter().getItemCount()));
            r.measure(0, 0); r.layout(0, 0, 480, 800);
            r.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.runServices();
            host.idleFor(300);
            System.out.println("SMOKE state=" + host.service.getState() + " now=" + host.service.getNowPlayingText() + " title=" + ((android.widget.TextView) a.findViewById(R.id.track_title)).getText());
        }
    }
}
