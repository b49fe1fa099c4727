package br.com.tornebex.mirae.views.login;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import br.com.tornebex.mirae.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsWithTheFormFilledWithTheDebugUser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        String[] debugUser = activity.getResources().getStringArray(R.array.service_debug_user_0);
        assertEquals(debugUser[0], ((EditText) activity.findViewById(R.id.user_tf)).getText().toString());
        assertEquals(debugUser[1], ((EditText) activity.findViewById(R.id.password_tf)).getText().toString());
    }
}
