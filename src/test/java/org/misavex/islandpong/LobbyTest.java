/*
 * Starts the app the way a launcher would and checks the lobby's first screen. It expects a
 * generated room name and player name, offline relay and score texts, and both custom views laid
 * out with a size and able to draw. It also checks that the generate button refills an emptied
 * room field. The launch intent comes from the package manager, so the test also proves that
 * MainActivity is the launcher activity.
 */
package org.misavex.islandpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * Every generated room name must match this: two lowercase words and a number from 10 to 99,
     * joined by hyphens.
     */
    private static final String ROOM_NAME = "[a-z]+-[a-z]+-[1-9][0-9]";

    @Test
    public void launcherOpensLobbyAndGenerateFillsRoom() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the activity up to visible, so its views are laid out and the size checks
        // below can pass.
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(RelayJobsTest.text(lobby, R.id.room_code_input).matches(ROOM_NAME));
        // The default player name is "Player " followed by a number from 100 to 999.
        assertTrue(RelayJobsTest.text(lobby, R.id.player_name_input).matches("Player [1-9][0-9][0-9]"));
        assertEquals("OFFLINE", RelayJobsTest.text(lobby, R.id.relay_state_text));
        assertEquals("ROLE\nNONE", RelayJobsTest.text(lobby, R.id.role_text));
        assertEquals("SCORE\n0 - 0", RelayJobsTest.text(lobby, R.id.score_text));
        assertEquals("GUEST OPEN SLOT  |  QUEUE EMPTY", RelayJobsTest.text(lobby, R.id.queue_text));
        assertEquals("ROOM  OFFLINE\nCH  -", RelayJobsTest.text(lobby, R.id.room_info_text));
        assertEquals("CREATE A ROOM TO HOST, OR ENTER ONE TO WATCH AND JOIN.", RelayJobsTest.text(lobby, R.id.hint_text));
        // After the loop this holds the joystick's canvas, because joystick_view is drawn second,
        // and the circle check reads it.
        Canvas canvas = null;
        for (int id : new int[]{R.id.pong_view, R.id.joystick_view}) {
            View view = lobby.findViewById(id);
            assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
            // Each view gets a fresh bitmap canvas, so the shadow canvas records only that view's
            // draw calls.
            canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(canvas);
        }
        // The stick's guide circle, drawn after its ring, is an outline that leaves the ring showing.
        assertEquals(Paint.Style.STROKE, shadowOf(canvas).getDrawnCircle(1).paint.getStyle());

        ((EditText) lobby.findViewById(R.id.room_code_input)).setText("");
        // The field is emptied first, so a match afterwards shows that the click wrote a new name.
        lobby.findViewById(R.id.generate_button).performClick();
        assertTrue(RelayJobsTest.text(lobby, R.id.room_code_input).matches(ROOM_NAME));
    }
}
