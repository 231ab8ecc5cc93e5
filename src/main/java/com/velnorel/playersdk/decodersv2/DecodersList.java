/*
 * Builds, once and lazily, a table of platform decoder names for each video and audio codec id,
 * then answers lookups from it. initialize collects the non-encoder MediaCodecInfo entries,
 * through the API 21 codec list where available and the older indexed API otherwise. It picks one
 * name per codec id by matching MIME types and stores the two arrays in static fields.
 * videoDecoder and audioDecoder call initialize on first use while the matching array is still
 * null.
 */
package com.velnorel.playersdk.decodersv2;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.velnorel.playersdk.util.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DecodersList
{
	/**
	 * Video ids run from 1 to VIDEO_CODEC_COUNT and are stored at index id - 1, while audio ids
	 * run from 0 to AUDIO_CODEC_COUNT - 1 and are stored at index id, so audioDecoder(2) reads
	 * slot 2 but videoDecoder(2) reads slot 1.
	 */
	private static int AUDIO_CODEC_COUNT = 6;
	private static int VIDEO_CODEC_COUNT = 3;

	private static String[] VIDEO_DECODERS = null; 
	private static String[] AUDIO_DECODERS = null;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static List<MediaCodecInfo> getDecodersListV21() {
		MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] allCodecs = codecList.getCodecInfos();

		List<MediaCodecInfo> decoders = new ArrayList<MediaCodecInfo>();
		// Entries are kept when isEncoder() is false, in the order getCodecInfos returns them.
		for(MediaCodecInfo info : allCodecs) {
			if(!info.isEncoder())
				decoders.add(info);
		}

		return decoders;
	}

	private static List<MediaCodecInfo> getDecodersList(){
		int codecCount = MediaCodecList.getCodecCount();
		if(codecCount > 0) {
			List<MediaCodecInfo> codecInfos = new ArrayList<MediaCodecInfo>();
			for(int i = 0; i < codecCount; i++) {
				if(!MediaCodecList.getCodecInfoAt(i).isEncoder())
					codecInfos.add(MediaCodecList.getCodecInfoAt(i));
			}

			if(codecInfos.size() > 0) {
				return Collections.unmodifiableList(codecInfos);
			}
		}

		return null;
	}

	public static void initialize() {
		String[] decoders = new String[VIDEO_CODEC_COUNT];
		String[] decoders_audio = new String[AUDIO_CODEC_COUNT];

		List<MediaCodecInfo> decodersList = new ArrayList<MediaCodecInfo>();
		if(C.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			decodersList = getDecodersListV21();
		} else {
			decodersList = getDecodersList();
		}


		for(int codec = 1; codec <= VIDEO_CODEC_COUNT; ++codec) {			
			decoders[codec - 1] = getBestVideoDecoder(codec, decodersList);
		}

		for(int codec = 0; codec < AUDIO_CODEC_COUNT; ++codec) {			
			decoders_audio[codec] = getBestAudioDecoder(codec, decodersList);
		}

		VIDEO_DECODERS = decoders;
		AUDIO_DECODERS = decoders_audio;
	}


	private static String getBestAudioDecoder(int id, List<MediaCodecInfo> codecList) {
		String mime = AndroidDecoderV2.audioMimeFromCodecId(id);
		ArrayList<MediaCodecInfo> list = new ArrayList<>();

		for(final MediaCodecInfo info : codecList) {
			if(info.getSupportedTypes() == null)
				continue;

			// A codec whose lowercased name contains "sec" is skipped even when it supports the
			// MIME type.
			if(info.getName().toLowerCase().contains("sec"))
				continue;

			for(final String type : info.getSupportedTypes()) {
				if(type.equalsIgnoreCase(mime)) {
					list.add(info);
				}
			}
		}

		// Both branches return the first matching codec in platform list order, and an empty match
		// list yields null, which initialize stores for that id.
		if(list.size() > 1) {
			return list.get(0).getName();
		} else if(list.size() == 1) {
			return list.get(0).getName();
		}

		return null;
	}

	private static String getBestVideoDecoder(int id, List<MediaCodecInfo> codecList) {
		String mime = AndroidDecoderV2.videoMimeFromCodecId(id);
		ArrayList<MediaCodecInfo> list = new ArrayList<>();

		for(final MediaCodecInfo info : codecList) {
			if(info.getSupportedTypes() == null)
				continue;

			if(info.getName().toLowerCase().contains("sec"))
				continue;

			for(final String type : info.getSupportedTypes()) {
				if(type.equalsIgnoreCase(mime)) {
					list.add(info);
				}
			}
		}

		if(list.size() > 1) {
			return list.get(0).getName();
		} else if(list.size() == 1) {
			return list.get(0).getName();
		}

		return null;
	}

	public static String videoDecoder(int id) {
		if(VIDEO_DECODERS == null)
			initialize();
		
		return DecodersList.VIDEO_DECODERS[id - 1];
	}

	public static String audioDecoder(int id) {
		if(AUDIO_DECODERS == null)
			initialize();
		
		return DecodersList.AUDIO_DECODERS[id];
	}
}
