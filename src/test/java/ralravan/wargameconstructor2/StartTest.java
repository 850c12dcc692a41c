package ralravan.wargameconstructor2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralravan.wargame.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase
{
	@Test
	public void startShowsWelcomeDialogAfterSeeding()
	{
		assertTrue(act.fragment instanceof WelcomeFragment);
		assertTrue(dialog().isShowing());
		assertTrue(dialog().findViewById(R.id.btnPlay).isEnabled());
	}
}
