package com.velnorel.playersdk.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NalUnitUtil {

  // NAL unit types, which are embedded in the first byte of the nal unit.
  private static final int H264_NAL_UNIT_TYPE_SEI = 6; // Supplemental enhancement information
  private static final int H264_NAL_UNIT_TYPE_SPS = 7; // Sequence parameter set

  /**
   * Looks for the start code 00 00 00 01 followed by a byte whose low five bits equal 7 (SPS) and
   * moves everything from that start code to the front of the buffer; without a match the buffer
   * is cleared.
   */
  public static void discardToSps(ByteBuffer data) {
    int length = data.limit();
    int consecutiveZeros = 0;
    int offset = 0;
    while (offset + 1 < length) {
      int value = data.get(offset) & 0xFF;
      // With more than three zeros the count stays at 3, so a longer zero run still matches.
      if (consecutiveZeros == 3) {
        if (value == 1 && (data.get(offset + 1) & 0x1F) == H264_NAL_UNIT_TYPE_SPS) {
          // Copy from this NAL unit onwards.
          ByteBuffer offsetData = data.duplicate();
          ((Buffer) offsetData).position(offset - 3); 
          ((Buffer) offsetData).limit(length);
          ((Buffer) data).position(0);
          // Afterwards position is the copied length and limit is unchanged, e.g. zeros starting
          // at index 10 of 100 bytes leave position 90.
          data.put(offsetData);
          return;
        }
      } else if (value == 0) {
        consecutiveZeros++;
      }
      if (value != 0) {
        consecutiveZeros = 0;
      }
      offset++;
    }
    ((Buffer) data).clear();
  }

}
