package br.com.tornebex.mirae.views.lists;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.views.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class ListsTabletTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();

    @Test
    public void theSynthesisPanelShowsTheListsOnATransparentBackground() throws Exception {
        MainActivity main = BrokerStandIn.openMain();
        ListsView lists = find(main.getWindow().getDecorView());
        ViewGroup tabs = lists.findViewById(R.id.tab_bar).findViewById(R.id.scroll_tab_buttons);
        // Four tabs means the two demo lists plus the two rankings. Waiting for them makes sure
        // the panel has finished loading before its background is read.
        waitUntil(() -> tabs.getChildCount() == 4 && "Favoritas".equals(((TextView) lists.findViewById(R.id.list_title_text_view)).getText().toString()));
        // The cast fails the test with a ClassCastException if the background is not a plain
        // ColorDrawable.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) lists.getBackground()).getColor());
    }

    /**
     * Pre-order search: returns the first ListsView found, or null if the tree has none.
     */
    private static ListsView find(View view) {
        if (view instanceof ListsView)
            return (ListsView) view;
        // The instanceof test sits in the loop condition, so a plain view that is not a ListsView
        // ends the search at once with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i)) != null)
                return find(((ViewGroup) view).getChildAt(i));
        return null;
    }
}
