/*
 * Plays the raw resource named by the "resId" extra, releasing the player from any previous start
 * first.
 */
package com.example.pgbleex.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class AudioPlayService extends Service{


    private MediaPlayer player;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        try {
            if (player != null) {
                player.release();
            }

            // MediaPlayer.create returns null when it cannot create a player, for example for the
            // default -1. The resulting exception at start is swallowed.
            player = MediaPlayer.create(this, intent.getIntExtra("resId", -1));
            player.start();
        } catch (Exception ignored) {

        }
        return Service.START_NOT_STICKY;
    }

}
