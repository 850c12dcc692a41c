/*
 * Drives the public forum under Robolectric. Posts are written to the store either directly
 * through DynamoDBManager or through the edit dialog, then found on screen by their title rows. An
 * account is chosen by answering the account picker the forum starts; a name prompt follows for an
 * account without a saved user, while a saved user is recognised without one. The tests cover the
 * menu before any data loads, expanding replies, and a full round of posting, replying, editing,
 * downloading and a moderator's delete.
 */
package ralravan.wargameconstructor2;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.aws.DynamoDBManager;
import ralravan.wargameconstructor2.aws.EditPostDialog;
import ralravan.wargameconstructor2.aws.ForumPost;
import ralravan.wargameconstructor2.aws.User;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.utilties.ManualDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumTest extends AppTestBase
{
	/** The row of the shown post with this title, or null; the forum shows each post once. */
	private View row(String title)
	{
		// The assertNull in the loop fails if two shown titles match, so titles must stay unique
		// on screen.
		View row = null;
		for (View v : shown(act.fragment.getView(), R.id.title))
			if (((TextView) v).getText().toString().equals(title))
			{
				assertNull(row);
				// The title's grandparent is taken as the whole row, which clicks and long clicks
				// act on.
				row = (View) v.getParent().getParent();
			}
		return row;
	}

	private void clickRow(String title, int id)
	{
		View row = row(title);
		(id == 0 ? row : row.findViewById(id)).performClick();
		idle();
	}

	private static ForumPost post(String title, String replyTo)
	{
		ForumPost post = new ForumPost();
		post.setPostId(UUID.randomUUID().toString());
		post.setReplyToPostId(replyTo);
		post.setTitle(title);
		post.setMessage("text");
		// Stamped before saving so the post has a time to sort by among the others.
		post.updateDateStamp();
		// Saved straight to the store, so the forum shows it only when opened afterwards.
		DynamoDBManager.savePost(post);
		return post;
	}

	/** Chooses this account in the account picker that the forum started. */
	private void chooseAccount(String email)
	{
		shadowOf(act).clickMenuItem(R.id.changeAccount);
		Intent picker = shadowOf(act).getNextStartedActivity();
		// Returns the picker's result directly, as if this account had been picked.
		shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
		idle();
	}

	/** Writes a post in the newest edit dialog and submits it. */
	private void submitPost(Dialog edit, String title)
	{
		((EditText) edit.findViewById(R.id.editTitle)).setText(title);
		((EditText) edit.findViewById(R.id.editBody)).setText("See attached.");
		clickIn(edit, R.id.btnSubmit);
	}

	/** Picks the scenario with this name in the scenario list that the newest dialog shows. */
	private static void pickScenario(String name)
	{
		ListView list = (ListView) dialog().findViewById(R.id.lstScenario);
		int position = 0;
		while (!((Scenario) list.getAdapter().getItem(position)).Name.equals(name)) position++;
		pickScenario(position);
	}

	@Test
	public void menuAndSavedStateBeforeTheForumHasLoaded()
	{
		act.isPremium = true;
		act.setUserEmail("player@mail.example");
		// From here background tasks are dropped rather than run, so the forum never loads, and
		// the menu items and saving state must still work with no data.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		clickInDialog(R.id.btnForum);
		shadowOf(act).clickMenuItem(R.id.collapseAll);
		shadowOf(act).clickMenuItem(R.id.changeName);
		controller.saveInstanceState(new Bundle());
		assertTrue(act.fragment instanceof ForumFragment);
	}

	@Test
	public void browsingListsPostsAndExpandingLoadsReplies()
	{
		ForumPost top = post("Best openings", "0");
		// The reply count is stored on the parent by hand before the reply exists, then saved
		// again.
		top.setNumberChildPosts(1);
		DynamoDBManager.savePost(top);
		post("Flank early", top.getPostId());
		clickInDialog(R.id.btnForum);
		assertTrue(act.fragment instanceof ForumFragment);
		assertNotNull(row("Best openings"));
		// The reply stays hidden until its parent row is clicked.
		assertNull(row("Flank early"));
		clickRow("Best openings", 0);
		assertNotNull(row("Flank early"));
		shadowOf(act).clickMenuItem(R.id.showHelp);
		assertTrue(dialog() instanceof ManualDialog);
	}

	@Test
	public void accountPostsRepliesEditsDownloadsAndModeratorDeletes()
	{
		act.isPremium = true;
		savePlayableScenario("Shared Battle");
		Scenario ownMap = savePlayableScenario("Own Map");
		// Re-saved with a custom map file name, and picking it leaves the dialog with no scenario,
		// as checked below.
		ownMap.customMapFileName = "own.png";
		act.db.addScenario(ownMap, false, true);
		clickInDialog(R.id.btnForum);
		chooseAccount("player@mail.example");
		enterText("Scout");
		assertEquals("Public Forum: User: Scout", act.getTitle().toString());

		click(act.fragment.getView(), R.id.btnCreatePost);
		Dialog edit = dialog();
		clickIn(edit, R.id.txtScenario);
		pickScenario("Own Map");
		assertNull(((EditPostDialog) edit).getScenario());
		act.db.deleteScenario(ownMap.ID);
		clickIn(edit, R.id.txtScenario);
		pickScenario("Shared Battle");
		submitPost(edit, "My battle");
		assertNotNull(row("My battle"));

		clickRow("My battle", R.id.btn_reply);
		submitPost(dialog(), "Thanks");
		clickRow("My battle", 0);
		assertNotNull(row("Thanks"));

		clickRow("Thanks", R.id.btn_editPost);
		submitPost(dialog(), "Thanks a lot");
		assertNotNull(row("Thanks a lot"));

		// Own Map was deleted earlier, so this empties the store and the only scenario after the
		// download is the one the post carried.
		act.db.deleteScenario(act.db.getAllScenarios().get(0).ID);
		clickRow("My battle", R.id.btn_download);
		clickInDialog(R.id.btnPositive);
		assertEquals("Shared Battle", act.db.getAllScenarios().get(0).Name);

		// Saved before this account is chosen, so choosing it finds the user by e-mail and asks no
		// name.
		User moderator = new User();
		moderator.setUserId(UUID.randomUUID().toString());
		moderator.setName("Moderator");
		moderator.setEmail("moderator@mail.example");
		DynamoDBManager.saveUser(moderator);
		chooseAccount("moderator@mail.example");
		assertEquals("Public Forum: User: Moderator", act.getTitle().toString());
		// A confirmed long press deletes the post as moderator, and the reopened forum must no
		// longer show it.
		row("My battle").performLongClick();
		idle();
		clickInDialog(R.id.btnPositive);
		click(act.fragment.getView(), R.id.btnClose);
		// Closing the forum builds a new welcome view, whose surfaces must be created again.
		showSurfaces(act.fragment.getView());
		idle();
		clickInDialog(R.id.btnForum);
		assertNull(row("My battle"));
	}
}
