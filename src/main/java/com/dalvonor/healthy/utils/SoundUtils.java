/*
 * Plays alert sounds through MediaPlayer. The looping alarm keeps its player in warnPlayer until
 * warrnningStop releases it. The one-shot notification player releases itself when playback
 * completes. Both go through createPlayer, which prepares synchronously, starts playback and
 * returns null on failure.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * 提示音：体温报警音（循环播放，直到停止）和测温结束的提示音（播放一次）
 */
public class SoundUtils {

    private final Context mContext;
    private MediaPlayer warnPlayer;

    public SoundUtils(Context context) {
        // Holding the application context lets a player outlive the caller's Activity without
        // keeping that Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * 开始循环播放系统默认的闹钟铃声（没有时用通知铃声）
     */
    public void warnningSound() {
        // A second call while an alarm player exists is ignored, so at most one looping player is
        // alive at a time.
        if (warnPlayer != null) {
            return;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        warnPlayer = createPlayer(uri, AudioManager.STREAM_ALARM, true);
    }

    /**
     * 停止报警音
     */
    public void warrnningStop() {
        if (warnPlayer != null) {
            if (warnPlayer.isPlaying()) {
                warnPlayer.stop();
            }
            // Releasing frees the native player, and clearing the field lets warnningSound start a
            // new alarm later.
            warnPlayer.release();
            warnPlayer = null;
        }
    }

    /**
     * 测温结束，播放一次系统默认的通知铃声
     */
    public void finishNoticeSound() {
        MediaPlayer player = createPlayer(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioManager.STREAM_NOTIFICATION, false);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // No field holds this player, so it releases itself once its single playback
                    // finishes.
                    mp.release();
                }
            });
        }
    }

    private MediaPlayer createPlayer(Uri uri, int streamType, boolean looping) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(streamType);
            player.setDataSource(mContext, uri);
            player.setLooping(looping);
            // prepare() blocks until the source is ready. Any failure releases the player and
            // returns null, so callers must check for null.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            Log.e("main", "play sound failed: " + uri + "--" + e.getMessage());
            player.release();
            return null;
        }
    }
}
