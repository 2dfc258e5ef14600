/*
 * Handles two broadcasts, device boot and an action equal to the app's package name, and announces
 * locked puzzles one at a time. It first restores the shared counter
 * UIApplication.brojacNotifikacija, then picks an image for that counter from the pack1 or pack2
 * asset folder. On boot it only re-arms the alarm through AlarmService. On the package-name action
 * it posts a big-picture notification and marks the announced puzzle's state as NONE. It then
 * advances the counter, re-arms the alarm while puzzles remain, and saves the counter to
 * preferences and to the file.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.start.StartActivity;

import java.io.IOException;
import java.io.InputStream;

public class AlarmReceiver extends BroadcastReceiver
{
	public Bitmap pozadina;
	public Bitmap bitmap;
	InputStream bg ;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences prefs = context.getSharedPreferences("shared_prefs", 0);

		// Restore the notification counter, preferring the value saved in the file
		try {
			// Index 0 is taken as the counter and index 1 as the total. The file value is used
			// only when both are positive and the total equals the current totalNumOfPuzzles;
			// otherwise the "Brojac" preference is read. If reading throws, the catch reads the
			// same key through the local prefs.
			int[] notificationCounterAndTotalPuzzles = ((UIApplication) context.getApplicationContext()).readFromFile();
			if (notificationCounterAndTotalPuzzles[0] > 0 && notificationCounterAndTotalPuzzles[1] > 0 && UIApplication.totalNumOfPuzzles == notificationCounterAndTotalPuzzles[1])
				UIApplication.brojacNotifikacija = notificationCounterAndTotalPuzzles[0];
			else
				UIApplication.brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE);
		} catch (Exception e) {
			UIApplication.brojacNotifikacija = prefs.getInt("Brojac", UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE);
		}

		// With 40 puzzles and a first locked index of 5, the limit is 40 - 5 - 1 = 34. Counters 0
		// to 34 are handled, and 35 returns at once.
		if(UIApplication.brojacNotifikacija > UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE -1)
			return;
			if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || intent.getAction().equalsIgnoreCase(context.getPackageName())) {
				AssetManager assetManager = context.getAssets();

				// In the first half the counter itself names the pack1 file, zero-padded below 10:
				// 7 opens "categories/pack1/07.jpg" and 12 opens "12.jpg".
				if(UIApplication.brojacNotifikacija < UIApplication.totalNumOfPuzzles / 2)
				{

					try {
						if(UIApplication.brojacNotifikacija < 10)
							bg = assetManager.open("categories/pack1/" + "0" + (UIApplication.brojacNotifikacija)+ ".jpg");
						else
							bg = assetManager.open("categories/pack1/" + (UIApplication.brojacNotifikacija)+ ".jpg");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else {
					try {

						// Later counters are shifted by the first locked index and wrapped by half
						// the total. With the numbers above, counter 22 gives (22 + 5) % 20 = 7,
						// so "categories/pack2/07.jpg" is opened.
						if((UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles / 2) < 10) {
							Log.e("putanaja1: ", "categories/pack2/" + "0" + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles / 2) + ".jpg");
							bg = assetManager.open("categories/pack2/" + "0" + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles / 2)  + ".jpg");
						}
						else {
							Log.e("putanaja2: ", "categories/pack2/" + "" + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles / 2)  + ".jpg");
							bg = assetManager.open("categories/pack2/" + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles / 2) + ".jpg");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// An IOException above is only printed, leaving bg unset for this decode.
				pozadina = BitmapFactory.decodeStream(bg);
				try {
					if (bg != null)
						bg.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
			{

				// Alarms do not survive a reboot, so this re-schedules by stopping and then
				// starting through AlarmService.
				if(UIApplication.brojacNotifikacija <= (UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE - 1)) {
					AlarmService service = new AlarmService(context);
					service.stopAlarm();
					service.startAlarm();
				}
			}
			else if (intent.getAction().equalsIgnoreCase(context.getApplicationContext().getPackageName()))
			{
				String path = "";
				Intent intent1 = new Intent(context, StartActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Tapping the notification or its action button opens StartActivity in a new,
				// cleared task.
				PendingIntent pintent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

				if(UIApplication.brojacNotifikacija < UIApplication.totalNumOfPuzzles / 2)
				{
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIF")
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(context.getString(R.string.notification_puzzle_available))

							.setContentText(context.getString(R.string.notification_part1) + " " + context.getString(R.string.catPack1Title).toUpperCase() + " " + context.getString(R.string.notification_part2))
							.setAutoCancel(true)
							.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.punch))
							.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pozadina));

					builder.setContentIntent(pintent);
					builder.addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text) + " " + context.getString(R.string.app_name), pintent);
					if (null != manager)
					{
						Notification notification = builder.build();
						// Because the id is fixed, each notification replaces the previous one.
						manager.notify(1250, notification);
					}

					// Announcing a puzzle saves its state as NONE, which the grid adapter draws
					// without the lock overlay.
					path = ((UIApplication) context.getApplicationContext()).path("pack1");
					((UIApplication) context.getApplicationContext()).savePuzzleGameState(context,path, UIApplication.brojacNotifikacija ,  PuzzleGameState.NONE);

				}
				else
					{
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIF")
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(context.getString(R.string.notification_puzzle_available))

							.setContentText(context.getString(R.string.notification_part1) + " " + context.getString(R.string.catPack2Title).toUpperCase() + " " +context.getString(R.string.notification_part2))
							.setAutoCancel(true)
							.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.punch))
							.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pozadina));

					builder.setContentIntent(pintent);
					builder.addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text) + " " + context.getString(R.string.app_name), pintent);
					manager.notify(1250, builder.build());

						// The pack2 state is stored under the same wrapped index used to pick the
						// image.
						path = ((UIApplication) context.getApplicationContext()).path("pack2");
						((UIApplication) context.getApplicationContext()).savePuzzleGameState(context,path, ((UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles / 2)) ,  PuzzleGameState.NONE);

					}

				PuzzlesByCategory.refreshOnBack = false;
					
				AlarmService service = new AlarmService(context);
				// After counter 34 is announced in the example it becomes 35, so no further alarm
				// is armed.
				UIApplication.brojacNotifikacija = UIApplication.brojacNotifikacija + 1;
				if(UIApplication.brojacNotifikacija <= (UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE - 1)) {
						service.stopAlarm();
						service.startAlarm();
					}

				// The counter goes to the "Brojac" preference and to the file together with the
				// current total, the pair compared at the top of onReceive.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("Brojac", UIApplication.brojacNotifikacija);
				editor.commit();
				editor.apply();
					((UIApplication) context.getApplicationContext()).writeToFile(String.valueOf(UIApplication.brojacNotifikacija) + "+" + String.valueOf(UIApplication.totalNumOfPuzzles));
				}
			}
		}
}
