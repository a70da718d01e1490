/*
 * The start commands' entry (./start, see the README): Android starting an app the way a user
 * does, under Robolectric. The phone folder becomes the app's storage and the host stand-in is
 * installed for each game; the app's launcher activity starts, and what it starts in turn. Then
 * it prints the texts on the screen and what was logged, and writes a screenshot.
 */
package org.daltavik.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Phone phone = new Phone().storage(new File(System.getProperty("phone")));
        String game = System.getProperty("game", "");
        boolean play = Boolean.getBoolean("play");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (phone.app.getPackageName().equals("org.daltavik.android")) {
            List<String> without = Arrays.asList(System.getProperty("nohost", "").toUpperCase().split(","));
            File[] games = new File(phone.ext, "games").listFiles();
            for (File g : games != null ? games : new File[0]) {
                String id = g.getName().toUpperCase();
                if (Removal.ID.matcher(id).matches() && !without.contains(id)) {
                    phone.hosts(id);
                }
            }
            if (!game.isEmpty()) {
                launch.putExtra("game", game).putExtra("play", play);
            }
            phone.start(Launcher.class, launch);
        } else {
            // An app with no game in it gets no host.
            if (Arrays.asList(phone.app.getAssets().list("game")).contains("game.json")) {
                JSONObject json = new JSONObject(new String(phone.app.getAssets().open("game/game.json").readAllBytes(),
                        StandardCharsets.UTF_8));
                phone.hosts(json.getString("title_id").toUpperCase());
            }
            phone.start(GameStart.class, launch);
            phone.run(1000);
            // A user's tap on the welcome card's Play.
            if (play && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        phone.run(3000);
        System.out.println("== " + phone.top.getClass().getSimpleName() + ": the screen ==");
        System.out.print(phone.screen());
        byte[] log = Launcher.readAll(Diag.file(phone.app));
        if (log != null) {
            System.out.println("== the game log ==");
            System.out.print(new String(log, StandardCharsets.UTF_8));
        }
        File png = new File(System.getProperty("shot", "screen.png")).getAbsoluteFile();
        System.out.println("== screenshot: " + phone.shot(png));
    }
}
