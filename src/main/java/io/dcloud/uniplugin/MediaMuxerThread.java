/*
 * Turns preview frames and microphone audio into an MP4 on a dedicated thread. startMuxer creates
 * the single active instance held in a static field; camera code then calls addVideoFrameData,
 * which rotates, watermarks and converts each frame on the caller's thread and queues it with its
 * time since start. run prepares both encoders and the muxer, then loops feeding audio and queued
 * frames and draining both encoders into the muxer. stopMuxer clears the static field, ends the
 * loop and joins, so frames given before startMuxer or after stopMuxer are dropped, and run sends
 * end of stream, drains for up to three seconds and releases everything.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.util.SYUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the watermarked preview into an MP4: the preview frames go through an H.264 encoder, the
 * microphone through an AAC encoder, and a MediaMuxer writes both tracks to the path that
 * BaseCamera.getFullPath(2) holds. One recording at a time.
 */
public class MediaMuxerThread extends Thread {
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 64000;
    /**
     * 10 ms: the longest any single dequeue waits, which bounds one pass of the recording loop.
     */
    private static final long TIMEOUT_US = 10000;
    /** 结束时等待编码器输出剩余数据的最长时间 */
    private static final long DRAIN_LIMIT_MS = 3000;

    /**
     * Non-null from startMuxer until stopMuxer; addVideoFrameData reads it without the class lock.
     */
    private static MediaMuxerThread mediaMuxerThread;

    private final String path;
    /** 竖直方向（旋转后）的帧尺寸 */
    private final int width;
    private final int height;
    private final boolean isFrontCamera;
    /**
     * Zero point for video timestamps; audio times are counted from samples instead.
     */
    private final long startNanos = System.nanoTime();
    /**
     * Unbounded: the camera thread adds, the recording thread takes.
     */
    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    /**
     * Volatile because stopMuxer writes it from another thread while run reads it.
     */
    private volatile boolean isRunning = true;

    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private AudioRecord audioRecord;
    private MediaMuxer mediaMuxer;
    /**
     * -1 means the encoder has not yet reported its output format.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean isMuxerStarted = false;
    /**
     * 16-bit mono samples handed to the audio encoder so far.
     */
    private long audioSamples = 0;

    private static class Frame {
        final byte[] data;
        final long presentationTimeUs;

        Frame(byte[] data, long presentationTimeUs) {
            this.data = data;
            this.presentationTimeUs = presentationTimeUs;
        }
    }

    /**
     * The sizes and camera facing are read once here, so later changes apply only to the next
     * recording; preview 1920x1080 gives an upright 1080x1920 encoder.
     */
    private MediaMuxerThread(String path) {
        this.path = path;
        // The camera frame is landscape; rotated upright its sides swap.
        this.width = App.previewHeight;
        this.height = App.previewWidth;
        this.isFrontCamera = BaseCamera.cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 开始录制到 BaseCamera.getFullPath(2)
     */
    public static synchronized void startMuxer() {
        // A second start while recording keeps the current recording and ignores the call.
        if (mediaMuxerThread != null) {
            return;
        }
        mediaMuxerThread = new MediaMuxerThread(BaseCamera.getFullPath(2));
        mediaMuxerThread.start();
    }

    /**
     * Turns one NV21 preview frame upright, lays the watermark over it and queues it for the
     * encoder. The frame is consumed here, before the camera hands its buffer out again.
     */
    public static void addVideoFrameData(byte[] nv21Frame, Bitmap watermark) {
        // Read once into a local, so a stopMuxer running meanwhile cannot null it between the
        // check and the use.
        MediaMuxerThread thread = mediaMuxerThread;
        if (thread == null || nv21Frame == null) {
            return;
        }
        // Timestamp in microseconds since this instance was created.
        thread.frames.offer(new Frame(thread.toEncoderInput(nv21Frame, watermark), (System.nanoTime() - thread.startNanos) / 1000));
    }

    /**
     * Ends both streams and returns once the file is complete.
     */
    public static void stopMuxer() {
        // The field is swapped out under the class lock, so startMuxer right afterwards starts a
        // new recording; join waits until run has released everything, and an interrupt ends the
        // wait early with the flag set again.
        MediaMuxerThread thread;
        synchronized (MediaMuxerThread.class) {
            thread = mediaMuxerThread;
            mediaMuxerThread = null;
        }
        if (thread == null) {
            return;
        }
        thread.isRunning = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] toEncoderInput(byte[] nv21Frame, Bitmap watermark) {
        // 1080x1920 gives 3,110,400 bytes; both buffers use this size.
        int frameSize = width * height * 3 / 2;
        byte[] upright = new byte[frameSize];
        // Front and back frames are turned opposite ways; the rotation is given the landscape
        // sizes the camera delivers.
        if (isFrontCamera) {
            SYUtils.rotateYUV420Degree270(nv21Frame, upright, App.previewWidth, App.previewHeight);
        } else {
            SYUtils.rotateYUV420Degree90(nv21Frame, upright, App.previewWidth, App.previewHeight);
        }
        if (watermark != null && !watermark.isRecycled()) {
            overlay(upright, width, height, watermark);
        }
        // The watermarked frame is converted into a second buffer of the same size, which is what
        // the encoder receives.
        byte[] input = new byte[frameSize];
        SYUtils.NV21toI420SemiPlanar(upright, input, width, height);
        return input;
    }

    /**
     * Blends the watermark into the upright NV21 frame from its top-left corner by the
     * watermark's alpha, so the frame stays wherever the watermark is transparent.
     */
    static void overlay(byte[] frame, int width, int height, Bitmap watermark) {
        // A watermark taller than the frame is cut at the frame's height; pixels is filled
        // alongside the converted watermark and supplies its alpha.
        int rows = Math.min(watermark.getHeight(), height);
        int[] pixels = new int[width * rows];
        byte[] mark = SYUtils.bitmapToNv21(watermark, width, rows, new byte[width * rows * 3 / 2], pixels);
        if (mark == null) {
            return;
        }
        int frameChroma = width * height;
        int markChroma = width * rows;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int alpha = pixels[i] >>> 24;
                // A fully transparent pixel leaves both its luma and its block's chroma as they
                // were.
                if (alpha == 0) {
                    continue;
                }
                frame[i] = blend(mark[i], frame[i], alpha);
                // One V/U pair covers each 2x2 block; it is taken from the block's top-left pixel.
                if (y % 2 == 0 && x % 2 == 0) {
                    // E.g. y = 4, x = 6, width 1080: c = 2 * 1080 + 6 = 2166, so the pair sits at
                    // frameChroma + 2166 and + 2167.
                    int c = (y / 2) * width + x;
                    // Keeps the pair read from the watermark inside its buffer.
                    if (markChroma + c + 1 < mark.length) {
                        frame[frameChroma + c] = blend(mark[markChroma + c], frame[frameChroma + c], alpha);
                        frame[frameChroma + c + 1] = blend(mark[markChroma + c + 1], frame[frameChroma + c + 1], alpha);
                    }
                }
            }
        }
    }

    /**
     * Weighted by alpha out of 255: top 200, bottom 100, alpha 128 give (25600 + 12700) / 255 =
     * 150.
     */
    private static byte blend(byte top, byte bottom, int alpha) {
        return (byte) (((top & 0xff) * alpha + (bottom & 0xff) * (255 - alpha)) / 255);
    }

    @Override
    public void run() {
        try {
            // Inside the try so a failure while preparing still reaches release.
            prepare();
            // 2048 bytes hold 1024 samples, about 23 ms at 44100 Hz.
            byte[] audioBuffer = new byte[2048];
            while (isRunning) {
                feedAudio(audioBuffer, false);
                feedVideo(false);
                drain(videoEncoder, true);
                drain(audioEncoder, false);
            }
            // Queued frames go in before video's end of stream, so frames given before stopMuxer
            // are still encoded.
            feedVideo(true);
            feedAudio(audioBuffer, true);
            // Ends the drain after 3000 ms even if an encoder never reports its end, so
            // stopMuxer's join returns.
            long deadline = System.currentTimeMillis() + DRAIN_LIMIT_MS;
            boolean isVideoDone = false;
            boolean isAudioDone = false;
            while ((!isVideoDone || !isAudioDone) && System.currentTimeMillis() < deadline) {
                isVideoDone = isVideoDone || drain(videoEncoder, true);
                isAudioDone = isAudioDone || drain(audioEncoder, false);
            }
        } catch (Exception e) {
            UniLogUtils.e("录像合成失败：" + e);
        } finally {
            release();
        }
    }

    private void prepare() throws Exception {
        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, App.bitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, App.FRAME_RATE);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, App.IFRAME_INTERVAL);
        UniLogUtils.e("录像视频格式：" + videoFormat);
        videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // One channel, matching the mono microphone below.
        MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 4096 bytes of recording buffer, whatever the minimum reported.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 4096));

        // The muxer is created here but started only in drain, once both tracks are added.
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoEncoder.start();
        audioEncoder.start();
        audioRecord.startRecording();
    }

    /**
     * Reads one block from the microphone into the audio encoder; its time follows the samples
     * read so far.
     */
    private void feedAudio(byte[] audioBuffer, boolean isEnd) {
        int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        // At the end, zero bytes go with the end-of-stream flag; a negative read counts as zero
        // bytes.
        int read = isEnd ? 0 : Math.max(0, audioRecord.read(audioBuffer, 0, audioBuffer.length));
        ByteBuffer input = audioEncoder.getInputBuffer(index);
        input.clear();
        input.put(audioBuffer, 0, read);
        // Time comes from samples already queued: after 44100 samples the block is stamped
        // 1,000,000 µs.
        audioEncoder.queueInputBuffer(index, 0, read, audioSamples * 1000000L / SAMPLE_RATE,
                isEnd ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        // Two bytes per 16-bit sample.
        audioSamples += read / 2;
    }

    /**
     * Queues the waiting frames; at the end all of them, then the end of the stream.
     */
    private void feedVideo(boolean isEnd) {
        // A frame is only peeked until the encoder has taken it, so a frame without a free input
        // buffer stays queued for the next pass.
        while (true) {
            Frame frame = frames.peek();
            if (frame == null && !isEnd) {
                return;
            }
            int index = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return;
            }
            ByteBuffer input = videoEncoder.getInputBuffer(index);
            input.clear();
            if (frame == null) {
                // Reached only at the end with the queue empty; the end-of-stream buffer is
                // stamped with the current time.
                videoEncoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNanos) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            input.put(frame.data);
            videoEncoder.queueInputBuffer(index, 0, frame.data.length, frame.presentationTimeUs, 0);
            frames.poll();
        }
    }

    /**
     * Moves the encoder's output into the muxer. Until both tracks are known the muxer can't
     * start, so an encoder whose track is added keeps its output meanwhile. Returns true at the
     * end of the stream.
     */
    private boolean drain(MediaCodec encoder, boolean isVideo) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Once this encoder's track is added but the muxer has not started, its output stays
            // in the encoder; the other encoder's drain adds the second track and starts the
            // muxer.
            if (!isMuxerStarted && (isVideo ? videoTrack : audioTrack) >= 0) {
                return false;
            }
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                int track = mediaMuxer.addTrack(encoder.getOutputFormat());
                if (isVideo) {
                    videoTrack = track;
                } else {
                    audioTrack = track;
                }
                if (videoTrack >= 0 && audioTrack >= 0) {
                    mediaMuxer.start();
                    isMuxerStarted = true;
                }
                continue;
            }
            // Other negative codes carry no buffer, so dequeuing simply repeats.
            if (index < 0) {
                continue;
            }
            ByteBuffer output = encoder.getOutputBuffer(index);
            // Codec-config buffers and empty ones are not written; the muxer gets the
            // configuration through the format given to addTrack.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                output.position(info.offset);
                output.limit(info.offset + info.size);
                mediaMuxer.writeSampleData(isVideo ? videoTrack : audioTrack, output, info);
            }
            encoder.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
    }

    /**
     * Each step is tried on its own, so a part that failed to start (stop throws) still lets the
     * others, and the muxer's file, be released.
     */
    private void release() {
        // The muxer is stopped only if it was started, since stopping an unstarted MediaMuxer
        // throws.
        if (audioRecord != null) {
            releaseStep(audioRecord::stop);
            releaseStep(audioRecord::release);
        }
        for (MediaCodec encoder : new MediaCodec[]{videoEncoder, audioEncoder}) {
            if (encoder != null) {
                releaseStep(encoder::stop);
                releaseStep(encoder::release);
            }
        }
        if (mediaMuxer != null) {
            if (isMuxerStarted) {
                releaseStep(mediaMuxer::stop);
            }
            releaseStep(mediaMuxer::release);
        }
        UniLogUtils.e("录像合成结束：" + path);
    }

    /**
     * Logs a failing step and goes on to the next.
     */
    private static void releaseStep(Runnable step) {
        try {
            step.run();
        } catch (Exception e) {
            UniLogUtils.e("录像资源释放失败：" + e);
        }
    }
}
