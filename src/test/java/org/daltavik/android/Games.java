package org.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;

/** The game apps' tests: the app's own game, its data on the phone, and its start. */
public abstract class Games extends Apps {
    String id, name;
    long dataBytes;

    @Before
    public void theGame() throws Exception {
        JSONObject game = new JSONObject(new String(phone.app.getAssets().open("game/game.json").readAllBytes(),
                StandardCharsets.UTF_8));
        id = game.getString("title_id");
        name = game.getString("name");
        dataBytes = game.getLong("data_bytes");
        phone.hosts(id);
    }

    /** The game data as the user put it on the phone: the magic, then zeros. */
    File data(String magic, long size) throws Exception {
        byte[] b = new byte[(int) size];
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, b, 0, magic.length());
        return write(new File(phone.ext, name + ".romfs"), b);
    }

    GameStart start() {
        return phone.start(GameStart.class, new Intent(Intent.ACTION_MAIN));
    }

    /** A first start: the welcome card's Play, then the game screen. */
    GameActivity play() throws Exception {
        start();
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> phone.top instanceof GameActivity && Gamepad.view != null && Gamepad.view.getContext() == phone.top);
        phone.run(500);
        return (GameActivity) phone.top;
    }

    File dir() {
        return new File(phone.ext, "games/" + id);
    }
}
