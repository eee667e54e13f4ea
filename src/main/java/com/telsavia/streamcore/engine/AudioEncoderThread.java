/*
 * Runs AAC encoding on its own thread, between a capture source and the GStream core. configure
 * builds the encoder from the capture source's sample rate, channel count and buffer size, and run
 * expects that encoder to exist. run then polls without blocking, draining encoded output into
 * GStream and otherwise queueing the next captured PCM block as input. Codec config output is
 * pushed once through PushAudioConfig, and other frames are pushed only while gstream.app_running
 * is set. Failures and end of stream reach the handler as numbered messages, and release stops and
 * frees the codec afterwards.
 */
package com.telsavia.streamcore.engine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.capture.AudioCapture;

public class AudioEncoderThread extends Thread {
	private AudioCapture audioSource;
	private Handler handler;
	private MediaCodec encoder;
	private GStream gstream;
	/**
	 * Clearing running ends the loop after its current pass. configured records a successful
	 * configure and is reset when run ends.
	 */
	boolean running, configured;
	/**
	 * When true, each captured block is zeroed before it is queued, so the encoder keeps producing
	 * frames and timestamps that carry silence.
	 */
	boolean silenceInput;

	AudioEncoderThread(Handler h, GStream gs, AudioCapture ac) {
		gstream = gs;
		handler = h;
		audioSource = ac;
		running = false;
		configured = false;
		encoder = null;
	}

	/**
	 * Only a missing GStream throws. If the codec cannot be created or configured, the error is
	 * logged and the method returns with encoder null and configured false. bitrate is in kbit/s,
	 * so 128 becomes 128000.
	 */
	@SuppressWarnings("ConstantConditions")
	void configure(int bitrate) throws Exception {
		if (gstream==null) throw new Exception("GStream core not available");
		try {
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		} catch (Exception ex) {
			encoder = null;
			Logger.error("Audio encoder creation failed: " + ex.toString());
			Logger.logException(ex);
			return;
		}
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSource.getSampleRate());
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioSource.getChannelCount());
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
		// The max input size equals the capture buffer size, so each block from readBuffer fits in
		// one codec input buffer.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioSource.bufferSize);
		try {
			encoder.configure(format, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (Exception ex) {
			Logger.error("Audio encoder configuration failed: " + ex.toString());
			Logger.logException(ex);
			encoder.release();
			encoder = null;
			return;
		}
		Logger.info("Audio Encoder configured");
		configured = true;
	}

	/**
	 * Each step swallows its own exception, so calling this on a codec that was never started, was
	 * already stopped, or is null does not throw.
	 */
	@SuppressWarnings("ConstantConditions")
	void release() {
		try {
			encoder.stop();
		} catch (Exception ex) {}
		try {
			encoder.release();
		} catch (Exception ex) {}
	}

	@Override
	public void run() {
		// inBufID keeps a dequeued input index across passes and is -1 when none is held. pts is
		// the timestamp stamped on queued input. A timeout of 0 makes every dequeue return at
		// once.
		int inBufID = -1;
		long pts = 0, timeout = 0;
		MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
		try {
			encoder.start();
		} catch (Exception ex) { Logger.logException(ex); }
		running = true;
		Logger.error("a.th.start");
		while (running) {
			// output pending -> rtmp
			int bufID;
			try {
				bufID = encoder.dequeueOutputBuffer(bufInfo,
						timeout);
			} catch (Exception ex) {
				Logger.error("Audio Encoder Failed");
				Logger.logException(ex);
				MessageSender.sendStopMessage(handler, 10);
				break;
			}
			// A negative index means no encoded buffer is ready. In every such case except a
			// format change, the loop tries to queue one input block.
			if (bufID < 0) {
				// no output ready: feed the encoder with the next recorded block
				if (bufID != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					if (inBufID < 0) {
						try {
							inBufID = encoder.dequeueInputBuffer(timeout);
						} catch (Exception ex) {
							Logger.logException(ex);
							break;
						}
						// No free input buffer, so the loop goes back to polling output.
						if (inBufID < 0) continue;
					}
					byte[] ardata;
					try {
						ardata = audioSource.readBuffer();
					} catch (IOException ex) {
						// A failed read queues an empty end-of-stream buffer, so the encoder
						// drains and later emits the EOS flag that is handled at the bottom of the
						// loop.
						Logger.error("audio recorder failed (read) -- ending stream");
						try {
							encoder.queueInputBuffer(inBufID, 0, 0, pts,
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} catch (Exception ignored) {
							break;
						}
						try {
							Thread.sleep(4);
						} catch (InterruptedException ignored) {}
						// The held index was used by the EOS queue, so it is dropped.
						inBufID = -1;
						continue;
					} catch (InterruptedException ex) {
						break;
					} catch (Exception ex) {
						Logger.error("null ar handler");
						Logger.logException(ex);
						break;
					}
					// A null block leaves inBufID held, so the same input buffer is tried again on
					// the next pass.
					if (ardata != null) {
						ByteBuffer iBuf;
						try {
							iBuf = encoder.getInputBuffer(inBufID);
						} catch (Exception ex) {
							Logger.logException(ex);
							iBuf = null;
						}
						if (iBuf == null) {
							handler.sendEmptyMessage(3);
							Logger.error("got a null input buffer (audio encoder)");
							break;
						}
						if (silenceInput) { // clear input
							for (int i = 0; i < ardata.length; i++) ardata[i] = 0;
						}
						((Buffer) iBuf).clear(); // encode
						iBuf.put(ardata);
						try {
							encoder.queueInputBuffer(inBufID, 0,
									ardata.length, pts, 0);
						} catch (Exception ex) {
							Logger.logException(ex);
						}
						// The block goes back to the capture source only after it has been copied
						// into the codec buffer.
						audioSource.recycleBuffer(ardata);
						inBufID = -1;
						Thread.yield();
						try {
							sleep(4);
						} catch (InterruptedException ex) {}
					}
				}
				continue;
			}
			ByteBuffer oBuf = encoder.getOutputBuffer(bufID);
			// A buffer flagged as codec config is pushed once per session. Repeats are only
			// logged, and a push that returns 0 sends message 3.
			if ((bufInfo.flags& MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				if (gstream!=null && gstream.have_audio_config){
					Logger.error("audio config repeat");
				} else if (gstream.PushAudioConfig(oBuf, bufInfo.offset, bufInfo.size)==0) {
					handler.sendEmptyMessage(3);
					Logger.error("audio config failure");
				} else if (gstream!=null) gstream.have_audio_config = true;
			} else if (gstream != null && gstream.app_running) {
				// Example: pts 0 and an output time of 23000 give a diff of 23000, so pts becomes
				// 46000. A later output at 46000 gives a diff of 0, which leaves pts unchanged.
				long ptsDiff = bufInfo.presentationTimeUs - pts;
				pts = (ptsDiff>0)?bufInfo.presentationTimeUs+ptsDiff:pts;
				gstream.PushAudioFrame(oBuf,
						bufInfo.offset, bufInfo.size, bufInfo.presentationTimeUs);
			}

			try {
				encoder.releaseOutputBuffer(bufID, false);
			}catch(IllegalStateException ex){}
			// The output buffer is released before the check, then message 4 is sent after 998 ms
			// and the loop exits.
			if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Logger.info("audio EOS reached");
				handler.sendEmptyMessageDelayed(4, 998);
				break;
			}
		}
		// running is still true only when the loop was left by a break. The codec is stopped here
		// but not released.
		if(running) {
			Logger.info("stopping audio encoder");
			try {
				encoder.stop();
			} catch (Exception ex) { Logger.logException(ex); }
			running = false;
		}
		Logger.error("a.th.end");
		configured = false;
	}
}
