package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The base of every audio effect: its type, title, bypass and channel-lock switches, the channels
 * it works on, its time range, its dry and wet levels with their optional curves, and the history
 * of earlier chunks its delayed taps read. The full settings (base part, then the effect's own)
 * go to an ObjectOutputStream for copies and to a DataStream for undo; a preset holds only the
 * effect's own part.
 */
public abstract class AudioEffect implements EffectProcessor, DryMixTarget {

   /**
    * Fixed per effect type; the title starts as this name and can change.
    */
   private final String typeName;
   private final byte typeId;

   protected String title;
   protected boolean bypassed;
   /** Channels locked: the right channel takes the left channel's settings. */
   protected boolean stale;
   /** 0 both channels, 1 left only, 2 right only. */
   protected int channelMode;
   /** Seconds on the session timeline; an end of 0 or less means no end. */
   protected double startTime = 0.0;
   protected double endTime = -1.0;
   /** Levels of the dry signal and of the effect's own signal, -1 to 1. */
   protected float dryGain = 1.0f;
   protected float wetGain = 1.0f;
   /** When set, the left curve scales the dry signal and the right curve the effect's signal. */
   protected boolean useCurves;
   /**
    * The transient fields are skipped by Java serialization. copySettingsFrom shares the curves by
    * reference.
    */
   protected transient Envelope leftCurve;
   protected transient Envelope rightCurve;
   /** Copies of the chunks processed so far, oldest first. */
   protected transient Vector<byte[]> history = new Vector<byte[]>();
   protected transient Refreshable listener;

   /**
    * lockChannels sets the starting channel lock.
    */
   protected AudioEffect(String typeName, byte typeId, boolean lockChannels) {
      this.typeName = typeName;
      this.typeId = typeId;
      this.title = typeName;
      this.stale = lockChannels;
   }

   public final String getTypeName() {
      return typeName;
   }

   public final byte getTypeId() {
      return typeId;
   }

   /**
    * Same as getTitle.
    */
   public final String getName() {
      return title;
   }

   public final String getTitle() {
      return title;
   }

   public final void setTitle(String title) {
      this.title = title;
   }

   public final boolean isBypassed() {
      return bypassed;
   }

   public final void setBypassed(boolean bypassed) {
      this.bypassed = bypassed;
   }

   public final boolean isLockChannels() {
      return stale;
   }

   public final void setLockChannels(boolean lock) {
      stale = lock;
   }

   public final double getStart() {
      return startTime;
   }

   public final void setStart(double seconds) {
      startTime = seconds;
   }

   public final double getEnd() {
      return endTime;
   }

   public final void setEnd(double seconds) {
      endTime = seconds;
   }

   public final float getDryMix() {
      return dryGain;
   }

   public final void setDryMix(float mix) {
      dryGain = mix;
   }

   public final float getWetMix() {
      return wetGain;
   }

   public final void setWetMix(float mix) {
      wetGain = mix;
   }

   /** The dialog shown again after an undo reads the settings back, or null. */
   public final void setRefreshable(Refreshable refreshable) {
      listener = refreshable;
   }

   /** Locks the channels; the effects also copy the left settings to the right. */
   public void applyParameters() {
      // Only sets the lock here.
      setLockChannels(true);
   }

   public void reset() {
      // Drops the stored chunks; the settings stay.
      history.clear();
   }

   /**
    * Writes only the base fields. readSettings must read them in exactly this order, so a change
    * to one needs the same change to the other.
    */
   public boolean writeSettings(ObjectOutputStream out) {
      try {
         out.writeUTF(title);
         out.writeBoolean(bypassed);
         out.writeBoolean(stale);
         out.writeInt(channelMode);
         out.writeDouble(startTime);
         out.writeDouble(endTime);
         out.writeFloat(dryGain);
         out.writeFloat(wetGain);
         out.writeBoolean(useCurves);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public boolean readSettings(ObjectInputStream in) {
      try {
         title = in.readUTF();
         bypassed = in.readBoolean();
         stale = in.readBoolean();
         channelMode = in.readInt();
         startTime = in.readDouble();
         endTime = in.readDouble();
         dryGain = in.readFloat();
         wetGain = in.readFloat();
         useCurves = in.readBoolean();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** Writes the effect's own settings only, as a preset file holds them. */
   public abstract boolean writeTo(ObjectOutputStream out);

   public abstract boolean readFrom(ObjectInputStream in);

   /**
    * The same fields in the same order as writeSettings, for undo; read must match it.
    */
   public boolean write(DataStream out) {
      try {
         out.writeString(title);
         out.writeBoolean(bypassed);
         out.writeBoolean(stale);
         out.writeInt(channelMode);
         out.writeDouble(startTime);
         out.writeDouble(endTime);
         out.writeFloat(dryGain);
         out.writeFloat(wetGain);
         out.writeBoolean(useCurves);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public boolean read(DataStream in) {
      try {
         title = in.readString();
         bypassed = in.readBoolean();
         stale = in.readBoolean();
         channelMode = in.readInt();
         startTime = in.readDouble();
         endTime = in.readDouble();
         dryGain = in.readFloat();
         wetGain = in.readFloat();
         useCurves = in.readBoolean();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** Takes over the settings of another effect of the same type; its history stays its own. */
   public void copySettingsFrom(EffectProcessor other) {
      // other must be an AudioEffect, or the cast throws ClassCastException.
      AudioEffect effect = (AudioEffect) other;
      try {
         // The round trip through bytes copies the values by the same code that saves them.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         effect.writeSettings(out);
         out.close();
         readSettings(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      } catch (IOException e) {
         // The streams fail only before readSettings runs, so on failure nothing is taken over.
         return;
      }
      // Only the references are assigned, so both effects then use the same Envelope objects.
      leftCurve = effect.leftCurve;
      rightCurve = effect.rightCurve;
   }
}
