/*
 * Decodes the audio track of a file with MediaCodec and turns each decoded PCM buffer into one
 * loudness value in decibels, which it collects in allPcmData and hands to volumeCallBack. The
 * constructor opens the extractor, picks the first audio track, derives a skip interval from the
 * duration and configures the decoder. star then runs the decode either on a plain thread (decode,
 * decodeAndPlay) or through the MediaCodec.Callback on a HandlerThread. Both paths feed input the
 * same way: when skipping, one compressed sample per skipTime interval, reached by seeking;
 * otherwise every sample in order. Both paths pass each output buffer to compute, and release
 * stops either path and frees the codec and extractor.
 */
package com.solratix.transcriptsplugin_getaudiospectrum;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 获取音频文件的音量列表
 */
public class AudioDecoderVolume {

	String TAG = "mAudioDecoder---";
	private MediaFormat audioFormat;
	private MediaCodec mAudioDecoder;
	private MediaExtractor mMediaExtractor;
	private int audioTrackId = 0;
	/**
	 * Bytes per sample; getFormatInfo always sets it to 2, so compute takes its 16-bit branch.
	 */
	int sampleByte = 0;
	int audioChannelCount = 0;
	int audioSampleRate = 0;

	/**
	 * Track duration in microseconds, read from KEY_DURATION.
	 */
	long audioDuration = 0;
	int maxVolumeCount = 600;
	long skipTime = 0;  //跳帧时间
	/**
	 * Advanced by skipTime for every non-empty sample read, in both paths, even when skipFrame is
	 * false; when skipping it is the seek target and the end-of-input test.
	 */
	long curSkipTime = 0;  //当前跳帧到的时间
	/**
	 * Holds one decibel value per decoded output buffer, appended by compute; this same list
	 * instance is passed to volumeCallBack, so the receiver sees and can change it.
	 */
	List<Integer> allPcmData = new ArrayList<>();
	boolean skipFrame = true;  //是否跳帧 如跳帧时间过短时 则不跳帧

	HandlerThread handlerThread;

	/**
	 * decodeDone ends the synchronous loop and is also set by the async output callback on end of
	 * stream; inputDone stops input only in the synchronous loop.
	 */
	boolean decodeDone = false;
	boolean inputDone = false;
	/**
	 * Timeout in microseconds for each blocking dequeue, so the loop returns within 100 ms to look
	 * at stopAll again.
	 */
	long timeUs = 100000;

	volumeCallBack volumeCallBack;
	String mFilePath;
	boolean first = true;

	public interface volumeCallBack {
		void onResult(List<Integer> dataList, boolean done);
	}

	/**
	 * maxVolumeCount must be stored before initAudioDecoder runs, because getFormatInfo divides
	 * the duration by it; a value of 0 makes that division throw ArithmeticException out of the
	 * constructor.
	 */
	public AudioDecoderVolume(String filePath, int maxVolumeCount, volumeCallBack volumeCallBack) {
		this.maxVolumeCount = maxVolumeCount;
		this.volumeCallBack = volumeCallBack;
		initAudioDecoder(filePath);
	}

	/**
	 * Below API 23 this always decodes on a plain thread, whatever async says, because the callback
	 * form of MediaCodec.setCallback with a Handler needs API 23.
	 */
	public void star(boolean async) {
		skipInputDone = false;
		// Reports done=false with the still-empty list, on the calling thread, when an IOException
		// left no decoder.
		if (mAudioDecoder == null) {    // 文件无法打开 解码器未创建
			if (volumeCallBack != null) volumeCallBack.onResult(allPcmData, false);
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.e(TAG, "系统版本过低，无法使用异步方式");
			decode();
			return;
		}
		if (async) starAsync();
		else decode();
	}

	private void initAudioDecoder(String mFilePath) {
		// Stored first because getFormatInfo reads mFilePath.
		this.mFilePath = mFilePath;
		try {
			mMediaExtractor = new MediaExtractor();
			mMediaExtractor.setDataSource(this.mFilePath);
			String mimeType = null;
			for (int i = 0; i < mMediaExtractor.getTrackCount(); i++) {
				MediaFormat format = mMediaExtractor.getTrackFormat(i);
				mimeType = format.getString(MediaFormat.KEY_MIME);
				if (mimeType.startsWith("video")) {
					continue;
				}
				if (mimeType.startsWith("audio")) {
					audioTrackId = i;
					audioFormat = format;
					// Selecting the track makes readSampleData return samples of this track only.
					mMediaExtractor.selectTrack(audioTrackId);
					break;
				}
			}
			getFormatInfo(audioFormat);
			mAudioDecoder = MediaCodec.createDecoderByType(mimeType);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mAudioDecoder == null) {
			Log.e(TAG, "mAudioDecoder is null");
			return;
		}
		// flags 0 keeps the codec a decoder; there is no output surface and no crypto.
		mAudioDecoder.configure(audioFormat, null, null, 0);
	}

	/**
	 * skipTime is the number of microseconds per requested value. A 60,000,000 µs track with
	 * maxVolumeCount 600 gives 100,000, which is above both thresholds, so input is sampled by
	 * seeking. A 10 s track with 600 gives 16,666, so skipFrame becomes false and every sample is
	 * decoded.
	 */
	public void getFormatInfo(MediaFormat audioFormat) {
		audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		sampleByte = 2;
		audioDuration = audioFormat.getLong(MediaFormat.KEY_DURATION);

		skipTime = audioDuration / maxVolumeCount; //跳帧时间

		// The mp3 threshold is chosen only from the path ending, not from the MIME type.
		if (mFilePath.endsWith("mp3")) {
			if (skipTime <= 26122) {    // mp3 编码 跳帧时间只有大于 26122 时 才跳帧
				skipFrame = false;
			}
		} else {
			if (skipTime <= 22320) {
				skipFrame = false;
			}
		}
		Log.e(TAG, "skipTime= " + skipTime);
	}

	Thread decodeThread;

	/**
	 * Keeps the thread in decodeThread so release can join it.
	 */
	public void decode(){
		stopAll = false;
		decodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				decodeAndPlay();
			}
		});
		decodeThread.start();
	}

	volatile boolean stopAll = false;  //停止所有操作，需要时可销毁本类

	/**
	 * Each pass tries to feed one input buffer and drain one output buffer, each waiting up to
	 * timeUs, until an output carries END_OF_STREAM. When stopAll is set it returns without a
	 * callback.
	 */
	public void decodeAndPlay() {
		mAudioDecoder.start();
		MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

		while (!decodeDone) {
			// 向解码器传入数据
			if (!inputDone) {
				if (stopAll) return;      // 操作已停止 退出解码
				int inputIndex = mAudioDecoder.dequeueInputBuffer(timeUs);
				if (inputIndex >= 0) {
					//拿到inputBuffer
					ByteBuffer inputBuffer = mAudioDecoder.getInputBuffer(inputIndex);
					//数据填充之前清掉原来的数据
					inputBuffer.clear();
					//读取一段解封装之后的数据，放到inputBuffer中，每次读取的长度不一定
					int sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);
					if (sampleSize > 0) {
						byte[] tempInputData = new byte[sampleSize];
						inputBuffer.get(tempInputData);

						curSkipTime += skipTime;
						// Queues the sample just read, then seeks to the next interval mark. With
						// skipTime 100,000 the reads land near 0, 100,000, 200,000 µs and so on.
						// Once curSkipTime reaches the duration, end of stream is sent in place of
						// that sample, so about maxVolumeCount samples are fed.
						if (skipFrame) {
							if (curSkipTime < audioDuration) {        //控制快速读完音频信息且不重复读
								mAudioDecoder.queueInputBuffer(inputIndex, 0, sampleSize, mMediaExtractor.getSampleTime(), mMediaExtractor.getSampleFlags());
								Log.e(TAG, "跳转时间 " + curSkipTime + " 每次跳过时间 " + skipTime + " 原始数据大小 " + sampleSize);
								mMediaExtractor.seekTo(curSkipTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
							} else {
								mAudioDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								inputDone = true;
							}
						} else {
							mAudioDecoder.queueInputBuffer(inputIndex, 0, sampleSize, mMediaExtractor.getSampleTime(), mMediaExtractor.getSampleFlags());
							mMediaExtractor.advance();

						}


					} else {
						// A read past the last sample gives no positive size; an empty buffer
						// flagged END_OF_STREAM tells the codec no input follows.
						mAudioDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					}
				}
			}

			// 数据从解码器出来
			if (!decodeDone) {
				if (stopAll) return;      // 操作已停止 退出解码
				int outputIndex = mAudioDecoder.dequeueOutputBuffer(mBufferInfo, timeUs);
				if (outputIndex >= 0) {
					if (mBufferInfo.size > 0) {
						//拿到outputBuffer
						ByteBuffer outputBuffer = mAudioDecoder.getOutputBuffer(outputIndex);
						boolean isBigEndian=outputBuffer.order()== ByteOrder.BIG_ENDIAN; //是否是大端模式

						// Only the bytes from offset to offset+size are valid PCM; position and
						// limit restrict the copy to them.
						outputBuffer.position(mBufferInfo.offset);
						outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

						byte[] chunkPCM = new byte[mBufferInfo.size];
						outputBuffer.get(chunkPCM);
						outputBuffer.clear(); //数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
						//双声道 int 4  16位精度 2字节
						//拿到完整音频的数据集
						if (mBufferInfo.presentationTimeUs != 0) {
							compute(isBigEndian, chunkPCM, audioChannelCount, sampleByte);
						}
					}

					// Each dequeued buffer, whether empty or not, is returned to the codec before
					// the end check, or the codec runs out of output buffers.
					mAudioDecoder.releaseOutputBuffer(outputIndex, false);
					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						decodeDone = true;
					}
				}
			}
		}
		Log.d(TAG, "allChunkSize= " + allPcmData.size());
		Log.d(TAG, "volume value= " + Arrays.toString(allPcmData.toArray()));
		if (volumeCallBack != null && !stopAll) {
			volumeCallBack.onResult(allPcmData, true);
		}

	}

	/**
	 * 计算音量值
	 *
	 * @param isBigEndian // 是否是大端模式
	 * @param pcm         // 表示一段波形的一维数组，这个数组中的对象依次代表波形中各个取样点的值，每两个数组内的对象表示一个数
	 * @param chanelCount // 音频通道
	 * @param sampByte    // 音频采样位数
	 */
	public void compute(boolean isBigEndian,byte[] pcm, int chanelCount, int sampByte) {
		double lfx = 0; // 音量值
		// start is the byte stride of one frame across all channels: 4 for stereo 16-bit, 2 for
		// mono 16-bit. Only the first sample of each frame is read, so for stereo only the first
		// channel is measured.
		int start = 0;
		if (chanelCount == 2) {
			if (sampByte == 2) {    // 双声道 2字节 16精度
				start = 4;
			} else {
				start = 2;
			}
		} else {
			if (sampByte == 2) {    // 单声道 2字节 16精度
				start = 2;
			} else {
				start = 1;
			}
		}

		for (int m = 0; m < pcm.length; m += start) {
			int curSample = 0;
			if (sampByte == 2) {        // 16 精度
				int value = byteToShort(isBigEndian, pcm[m], pcm[m + 1]);
				curSample = Math.abs(value);
			} else {
                curSample = Math.abs(pcm[m]);
			}
			lfx += curSample;
		}

		// Mean absolute amplitude over the frames, then 20·log10. For mono 16-bit samples 100 and
		// -300, the sum 400 over 2 frames gives 200, and 20·log10(200)=46.02 becomes 46.
		lfx = lfx / (pcm.length / start);
		int db = (int) (20.0 * Math.log10(lfx));
		// Silence gives log10(0) = -Infinity, which the int cast turns into Integer.MIN_VALUE;
		// this step clamps that, and any mean below 1, to 0.
		db = db >= 0 ? db : 0;   //消除负值
		allPcmData.add(db);
		Log.e("volume---", "   " + db + "  pcmSize " + pcm.length +" volumeSize "+allPcmData.size());

	}   // @end 计算音量值

	/**
	 * Logs 10·log10 of the mean squared byte value and stores nothing.
	 */
	@Deprecated
	private void addVolumeData(byte[] temp) {
		long allChunkSize = 0;
		for (int s : temp) {
			allChunkSize += s*s;
		}

		double db = 10 * Math.log10((double) allChunkSize / temp.length);

		Log.e(TAG, "allChunkSize= " + db);
	}

	/**
	 * 小端模式(字节低位在前、高位在后)
	 *
	 * @param temp 数据
	 * @return 转后数据
	 */
	public short byteToShortLittle(byte[] temp) {
		return (short) ((temp[1] << 8) | (temp[0] & 0xFF));
	}

	/**
	 * 大端模式(字节高位在前、低位在后)
	 *
	 * @param temp 数据
	 * @return 转后数据
	 */
	public short byteToShortBig(byte[] temp) {
		return (short) ((temp[0] << 8) | (temp[1] & 0xFF));
	}

	/**
	 * Joins two bytes in stream order into a signed 16-bit sample. Little-endian, b1=(byte)0xFF
	 * and b2=0x00 give 0x00FF = 255; without the 0xFF mask the low byte would sign-extend and the
	 * result would be -1.
	 */
	public short byteToShort(boolean isBigEndian, byte b1, byte b2) {
		short value;
		if (isBigEndian) {
			value = (short) ((b1 << 8) | (b2 & 0xFF));
		} else {
			value = (short) ((b2 << 8) | (b1 & 0xFF));
		}
		return value;
	}

	/**
	 * Same as the little-endian branch of byteToShort: argB1 is the low byte.
	 */
	public short getShort1(byte argB1, byte argB2) {
		return (short) (argB2 << 8 | (argB1 & 0xff));
	}

	/**
	 * Every callback method runs on this HandlerThread's looper; once started, the codec drives
	 * input and output from there.
	 */
	private void starAsync() {
		stopAll = false;
		asyncStarTime = System.currentTimeMillis();
		handlerThread = new HandlerThread("");
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		skipInputDone = false;
		mAudioDecoder.setCallback(callback, handler);
		mAudioDecoder.start();
	}

	long asyncStarTime = 0;

	/**
	 * Stops the async input callback once the skipping branch has queued end of stream.
	 */
	boolean skipInputDone = false;
	MediaCodec.Callback callback = new MediaCodec.Callback() {
		@Override
		public void onInputBufferAvailable(MediaCodec codec, int index) {
			if (stopAll) return;    // 操作已停止 退出解码
			if (skipInputDone) return;

			ByteBuffer inputBuffer = codec.getInputBuffer(index);
			inputBuffer.clear();
			//读取一段解封装之后的数据，放到inputBuffer中，每次读取的长度不一定
			int sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);
			if (sampleSize > 0) {
				curSkipTime += skipTime;
				if (skipFrame) {
					if (curSkipTime < audioDuration) {        //控制快速读完音频信息且不重复读
						codec.queueInputBuffer(index, 0, sampleSize, mMediaExtractor.getSampleTime(), mMediaExtractor.getSampleFlags());
						mMediaExtractor.seekTo(curSkipTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					} else {
						codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						skipInputDone = true;
					}
				} else {
					codec.queueInputBuffer(index, 0, sampleSize, mMediaExtractor.getSampleTime(), mMediaExtractor.getSampleFlags());
					mMediaExtractor.advance();
				}
			} else {
				codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
		}

		@Override
		public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
			if (stopAll) return;      // 操作已停止 退出解码

			if (info.size > 0) {
				ByteBuffer outputBuffer = codec.getOutputBuffer(index);
				boolean isBigEndian = outputBuffer.order() == ByteOrder.BIG_ENDIAN; //是否是大端模式
				outputBuffer.position(info.offset);
				outputBuffer.limit(info.offset + info.size);
				byte[] chunkPCM = new byte[info.size];
				outputBuffer.get(chunkPCM);
				outputBuffer.clear(); //数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
				//双声道 int 4  16位精度 2字节
				//拿到完整音频的数据集
				if (info.presentationTimeUs != 0) {
					compute(isBigEndian, chunkPCM, audioChannelCount, sampleByte);
				}
			}
			codec.releaseOutputBuffer(index, false);

			// Reports done=true, then lets the handler thread finish its pending messages before
			// quitting.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				decodeDone = true;
				Log.d("解码完成", "耗时= " + (System.currentTimeMillis() - asyncStarTime) + " 文件总时长= " + audioDuration / 1000 / 1000 + "s 帧数量= " + allPcmData.size());
				if (volumeCallBack != null) {
					volumeCallBack.onResult(allPcmData, true);
				}
				handlerThread.quitSafely();
			}
		}

		@Override
		public void onError(MediaCodec codec, MediaCodec.CodecException e) {
			if (stopAll) return;      // 操作已停止 退出解码
			// A codec error reports the values collected so far with done=false.
			if (volumeCallBack != null) volumeCallBack.onResult(allPcmData, false);
			handlerThread.quitSafely();
		}

		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

		}
	};

	public void release() {
		// The flag is set and the decoding thread is waited for before the codec is released, so no
		// codec call runs on a released codec.
		stopAll = true;
		try {
			if (handlerThread != null) {
				// Callbacks still queued see stopAll and return; join waits for the thread to end.
				handlerThread.quitSafely();
				handlerThread.join();
			}
			if (decodeThread != null) decodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mAudioDecoder != null) mAudioDecoder.release();
		mMediaExtractor.release();
	}

    /**
     * Takes effect only if called before star(true), because starAsync registers whatever the
     * field holds then.
     */
    public void setCallback(MediaCodec.Callback callback) {
        this.callback=callback;
    }
}
