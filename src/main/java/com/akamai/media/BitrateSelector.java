/*
 * Chooses which HLS variant to play and when to change it. The constructor sorts the variants,
 * builds a parallel BitrateInfo list and picks a start index capped by maxBitrate. For each
 * segment, isBitrateSwitchNeeded decides from either a manual request (requestBitrateSwitch) or
 * the measured bandwidth, and stores the target in pendingIndex. applyPendingSwitch then restarts
 * the HlsClient on that variant, so the order is request or measure, check, then apply.
 */
package com.akamai.media;

import android.util.Log;

import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.VariantItem;

import java.util.ArrayList;
import java.util.Arrays;

class BitrateSelector {
  @SuppressWarnings("FieldCanBeLocal")
  private final String logTag = "Android SDK Hardware Advanced - BitrateSelector";

  /**
   * Kept in the same order as the sorted varItems, so an index here is also an index into that
   * array.
   */
  private ArrayList<BitrateInfo> variants = new ArrayList<BitrateInfo>();
  private int currentIndex = -1;
  /**
   * Set once in the constructor; later switches move only currentIndex.
   */
  private int currentBitrate;
  private int maxBitrate = 8000000;

  private enum BitrateSwitch {
    None,
    SwitchUp,
    SwitchDown
  }

  private BitrateSwitch pendingSwitch = BitrateSwitch.None;
  /**
   * Target variant for applyPendingSwitch; -1 means none is staged.
   */
  private int pendingIndex = -1;
  private HlsClient player;
  /**
   * While true, only requestBitrateSwitch causes switches and the reported bandwidth is ignored.
   */
  private boolean manualSwitching = true;

  public BitrateSelector(final HlsClient player, VariantItem[] varItems, int maxBitrate, int selectionMethod, int defaultBitrate) {
    this.player = player;
    this.maxBitrate = maxBitrate;
    // Read before sorting, so the fallback start is the first variant as listed.
    int appliedBitrate = varItems[0].getBitrate();
    Arrays.sort(varItems);
    // Method 0 takes the last variant with a resolution that is below defaultBitrate, stopping at
    // the first one at or above it: bitrates 400k, 800k and 1.5M with a default of 1M give 800k.
    if (selectionMethod == 0) {
      for (int idx = 0; idx < varItems.length; idx++) {
        int bitrate = varItems[idx].getBitrate();
        if (varItems[idx].getResolution().equalsIgnoreCase("")) continue;
        if (bitrate < defaultBitrate) {
          appliedBitrate = bitrate;
        } else {
          break;
        }
      }
    }

    for (int idx = 0; idx < varItems.length; idx++) {
      // The second argument is true only for a variant that has codecs but no resolution.
      if (!varItems[idx].getResolution().equalsIgnoreCase("") || !varItems[idx].getCodecs().equalsIgnoreCase("")) {
        variants.add(new BitrateInfo(varItems[idx].getBitrate(), varItems[idx].getResolution().equalsIgnoreCase("")));
      } else {
        variants.add(new BitrateInfo(varItems[idx].getBitrate(), false));
      }

      // The first match wins when variants share a bitrate; with no match the index stays -1 and
      // the starting bitrate is -1.
      if ((currentIndex == -1) && (varItems[idx].getBitrate() == appliedBitrate)) {
        currentIndex = idx;
      }
    }


    //step down until the starting bitrate does not exceed the maximum
    while (currentIndex >= 0 && variants.get(currentIndex).getBitrate() > this.maxBitrate) {
      currentIndex--;
    }


    if (currentIndex >= 0) {
      currentBitrate = variants.get(currentIndex).getBitrate();
    } else {
      currentBitrate = -1;
    }

    Log.d(logTag, "Starting bitrate " + currentBitrate);
  }

  public int getCurrentBitrate() {
    return currentBitrate;
  }

  public void setMaxBitrate(int value) {
    maxBitrate = value;
  }

  public void setManualSwitching(boolean value) {
    manualSwitching = value;
  }

  /**
   * Checks if bitrate switch is needed at this moment
   *
   * @param fileName The segment for which check is performed
   * @param reportedBitrate baudrate observed
   * @return true if switch is needed, false otherwise
   */
  public boolean isBitrateSwitchNeeded(String fileName, int reportedBitrate) {
    boolean res = false;
    // This local shadows the field and needs currentIndex >= 0.
    int currentBitrate = variants.get(currentIndex).getBitrate();
    Log.d(logTag, "isBitrateSwitchNeeded: " + fileName + " Current bitrate: " + currentBitrate + " . Reported bitrate:" + reportedBitrate);
    if (manualSwitching) {
      // Only the kind of request is checked here; its target is already in pendingIndex.
      res = pendingSwitch == BitrateSwitch.SwitchDown || pendingSwitch == BitrateSwitch.SwitchUp;
    } else {
      //not enough bandwidth for the current bitrate
      if (reportedBitrate < currentBitrate * 1.1) {
        if (currentIndex != 0) {
          if (variants.get(currentIndex - 1).isAutoSwitch()) {
            // This early return skips the reset of pendingSwitch below.
            return res;
          }
          pendingIndex = currentIndex - 1;
          res = true;
          BitrateInfo info = variants.get(currentIndex);
          info.increaseReliability();
        }
      } else {
        //look for a higher bitrate the bandwidth allows
        int nextIndex = currentIndex;
        BitrateInfo proposedBandwidthMix = null;
        // Keeps the highest variant the report covers with 10% to spare and stops at the first
        // covered one above maxBitrate: from 800k with 1.5M and 3M above it, a 2M report selects
        // 1.5M (needs 1.65M) and skips 3M (needs 3.3M).
        for (int i = currentIndex + 1; i < variants.size(); i++) {
          proposedBandwidthMix = variants.get(i);
          if (reportedBitrate >= proposedBandwidthMix.getBitrate() * 1.1) {
            if (proposedBandwidthMix.getBitrate() > maxBitrate) {
              break;
            } else {
              nextIndex = i;
            }
          }
        }
        // switchRequested() on the target must also return true before the switch is staged.
        if (proposedBandwidthMix != null && proposedBandwidthMix.getBitrate() != currentBitrate
          && nextIndex > currentIndex && variants.get(nextIndex).switchRequested()) {
          pendingIndex = nextIndex;
          res = true;
        }
      }
    }

    // A manual request is used up by a single check, whether or not it led to a switch.
    pendingSwitch = BitrateSwitch.None;
    return res;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * A negative index is ignored. Direction compares against pendingIndex, so after a switch has been
   * applied (pendingIndex -1) any request counts as SwitchUp.
   */
  public void requestBitrateSwitch(int newBitrateIndex) {
    if (newBitrateIndex >= 0) {
      if (newBitrateIndex < pendingIndex) {
        pendingSwitch = BitrateSwitch.SwitchDown;
      } else {
        pendingSwitch = BitrateSwitch.SwitchUp;
      }
      pendingIndex = newBitrateIndex;
      Log.d(logTag, "Bitrate is switched  manually");
    }
  }


  public void applyPendingSwitch(String fileName, int bitrate) {
    if ((pendingIndex != -1) && (currentIndex != pendingIndex)) {
      currentIndex = pendingIndex;
      Log.d(logTag, "Bitrate is switched to " + variants.get(currentIndex).getBitrate() + " for " + fileName);
      // The index of fileName is passed to start() as the position to restart from.
      int sequencelIndex = player.getVariantIndex(fileName);
      Log.d(logTag, "currentMediaSequenceIndex = " + sequencelIndex);

      // Read before stop(false), so the restart is given the end-of-stream state of the running
      // session.
      boolean isEOS = player.isEndOfStream();
      player.stop(false);
      player.start(variants.get(currentIndex).getBitrate(), sequencelIndex, -1, bitrate, isEOS);
      pendingIndex = -1;
    }
  }
}
