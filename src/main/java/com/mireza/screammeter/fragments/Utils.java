package com.mireza.screammeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    /**
     * Функция для перехода на кучу приложения
     * @param context - context
     */
    public static void moreGames (Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:Example+Games"));
        context.startActivity(intent);
    }

    /**
     * saveToWav fun
     * This is very simple functon for saving sound from buffer to wav
     * @param buffer
     * @param path
     * @param sampleRate
     */
    public static void saveToWav (byte buffer[], String path, int sampleRate) {

        // A 44-byte canonical RIFF header, little-endian, declaring mono 16-bit PCM. ChunkSize is
        // buffer.length plus the 36 header bytes after it, Subchunk2Size is buffer.length,
        // ByteRate is twice the sample rate and BlockAlign is 2.
        int chunkSize = buffer.length + 36;
        int byteRate = sampleRate * 2;
        byte[] header = new byte[]{
                'R', 'I', 'F', 'F', // ChunkID
                (byte) (chunkSize & 0xff), (byte) ((chunkSize >> 8) & 0xff), (byte) ((chunkSize >> 16) & 0xff), (byte) ((chunkSize >> 24) & 0xff), // ChunkSize (подзаголовок)
                'W', 'A', 'V', 'E', // Format
                'f', 'm', 't', ' ',  // Subchunk1ID
                16, 0, 0, 0,  // Subchunk1Size
                1, 0,  // AudioFormat
                1, 0,  // NumChannels
                (byte) (sampleRate & 0xff), (byte) ((sampleRate >> 8) & 0xff), (byte) ((sampleRate >> 16) & 0xff), (byte) ((sampleRate >> 24) & 0xff),
                (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff), (byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff),
                2, 0,  // BlockAlign
                16, 0,  // BitsPerSample
                'd', 'a', 't', 'a', // Subchunk2ID
                (byte) (buffer.length & 0xff), (byte) ((buffer.length >> 8) & 0xff), (byte) ((buffer.length >> 16) & 0xff), (byte) ((buffer.length >> 24) & 0xff), // Subchunk2Size


        };

        FileOutputStream fos = null;
        try {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // The file is created first when missing, then opened with FileOutputStream, which
                // truncates any existing content.
                file.setWritable(true);
                fos = new FileOutputStream(file);
                fos.write(header);
                fos.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                // fos is still null if opening failed, so this close throws and is caught here.
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
