/*
 * Runs one packet stage on its own thread: addPacket appends to a shared list, and run takes the
 * oldest through takePacket and hands it to processPacket, which calls the output's decode or play
 * step or the alt output's preprocess, encode or send step by type. The list is also the monitor
 * for wait and notifyAll, so adds and clearAll wake a waiting consumer. clearAll and dropOne only
 * set flags that run serves on its next pass. addPacket trims the list once it outgrows the
 * owner's maxQueueSize, and shutdown sets stopped to end the loop.
 */
package app.audio;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AudioQueue extends Thread {
    /**
     * Holds queued packets, oldest first. The constructor makes it a synchronizedList, whose lock
     * is the list itself, so the synchronized blocks on it and the list's own methods share one
     * monitor.
     */
    public List packets = null;
    /**
     * Set by shutdown from another thread; volatile so that the run loop and takePacket's wait
     * loop see it.
     */
    public volatile boolean stopped = false;
    public AppFlags owner = null;
    public AudioOutput output = null;
    public AltAudioOutput altOutput = null;
    /**
     * Selects the step in processPacket; values 0 to 4 match typeName and index
     * owner.queueProcessTimes in logStats.
     */
    public int type;
    public int queueId = 0;
    /**
     * Starts at 0. addPacket sets 3 after its notification to the owner and run sets 4 after its
     * own, so each notification is sent at most once.
     */
    public int stage = 0;
    /**
     * Set by clearAll and cleared by run once it has emptied the list; while it is set,
     * packetCount reports 0.
     */
    public boolean clearRequested = false;
    /**
     * Set by dropOne, and by run when a clear finds the list empty; run discards packets and then
     * resets it.
     */
    public boolean dropRequested = false;
    /**
     * Time of the last clear, drop or trim request or removal; recentlyFlushed reads it.
     */
    public long lastActivityTime = 0L;
    /**
     * Counters fed by processPacket at log level 5 and above, then averaged and reset by logStats.
     */
    public long statPackets = 0L;
    public long statLengthSum = 0L;
    public long statTimeSum = 0L;
    public long processStartTime = 0L;
    public long processDuration = 0L;
    /**
     * 0 before any packet, 1 once processing has begun, 2 after the first timing; limits
     * per-packet logging below level 11.
     */
    public int processStage = 0;
    /**
     * Running estimate of packet length kept by addPacket and used by averagePacketSize; it stays
     * 64 until the first nonempty packet.
     */
    public int packetSize = 64;
    public boolean packetSizeKnown = false;
    /**
     * Last time takePacket found the list empty and waited; addPacket treats a long gap since then
     * as a consumer that has not caught up.
     */
    public long lastBusyTime = 0L;
    /**
     * Count of recent overflow drops, decayed in addPacket by the time since lastBusyTime; higher
     * counts choose larger drops.
     */
    public int overflowCount = 0;
    /**
     * Pressure score raised by adds while the list is over a third of maxQueueSize, lowered as it
     * empties and zeroed when the consumer waits; above 200 it triggers a single-packet drop.
     */
    public int overflowLevel = 0;
    /**
     * True until the first addPacket, so that the first add is logged even below level 11.
     */
    public boolean firstPacket = true;

    /**
     * Shared by all instances; each constructor takes the next value as its queueId.
     */
    public static int idCounter;

    public static String typeName(int i) {
        if (i == 0) {
            return "PlayDecode";
        }
        if (i == 1) {
            return "PlayIO";
        }
        if (i == 2) {
            return "RecPreprocess";
        }
        if (i == 3) {
            return "RecEncode";
        }
        if (i == 4) {
            return "RecSend";
        }
        return "Unknown";
    }

    public final String getTypeName() {
        return typeName(type);
    }

    /**
     * Returns the size the list will have once pending requests are served: 0 while a clear is
     * pending, and up to three fewer while a drop is pending, so 6 becomes 3 and 2 becomes 0. Any
     * exception, such as packets still being null, yields 1.
     */
    public final int packetCount() {
        int size;
        try {
            if (clearRequested) {
                return 0;
            }
            size = packets.size();
            if (dropRequested && size > 0) {
                size--;
                if (size > 0) {
                    size--;
                }
                if (size > 3) {
                    size--;
                }
            }
            return size;
        } catch (Throwable unused) {
            return 1;
        }
    }

    /**
     * Averages the mean length from processPacket's statistics with the running packetSize. For
     * example, 3200 bytes over 10 packets gives 320, and with packetSize 160 the result is (320 +
     * 160) / 2 = 240. Without statistics it falls back to packetSize, and to 64 if that is below
     * 1.
     */
    public final int averagePacketSize() {
        int i;
        try {
            long j = statPackets;
            if (j > 0) {
                i = (int) (statLengthSum / j + packetSize) / 2;
            } else {
                i = 0;
            }
            if (i < 1) {
                i = packetSize;
                if (i < 1) {
                    return 64;
                }
            }
            return i;
        } catch (Throwable unused) {
            return packetSize;
        }
    }

    /**
     * Estimated bytes waiting: the adjusted packet count times the average size, so 3 packets of
     * 240 give 720.
     */
    public final int queuedBytes() {
        int count = packetCount();
        return averagePacketSize() * count;
    }

    /**
     * Logs statistics only on the first call, because stopped is set straight after; it then tries
     * to wake a consumer waiting on the list.
     */
    public final void shutdown() {
        try {
            if (!stopped) {
                logStats();
            }
            stopped = true;
            try {
                List list = packets;
                if (list != null) {
                    list.notifyAll();
                    return;
                }
            } catch (Throwable unused) {
                // wake the queue thread with an empty marker packet instead
                AudioPacket audioPacket = new AudioPacket();
                // takePacket returns null for a packet of this kind with null data, so the packet
                // ends the wait without reaching processPacket.
                audioPacket.kind = 98222;
                addPacket(audioPacket);
            }
        } catch (Throwable unused2) {
        }
    }

    /**
     * Emits a message of level i when i is 0 or 1, or when i is at most owner.logLevel. Level 2
     * and above, or any level when logLevel exceeds 5, gets a suffix with the type name,
     * packetCount and averagePacketSize. At logLevel 5 or more the message goes to output's log,
     * else to altOutput's.
     */
    public final void log(int i, String str) {
        AppFlags appFlags = this.owner;
        if (appFlags != null && (i <= 1 || i <= appFlags.logLevel)) {
            if (i >= 2 || appFlags.logLevel > 5) {
                if (appFlags.logLevel >= 5) {
                    AudioOutput audioOutput = this.output;
                    if (audioOutput != null) {
                        audioOutput.log(i, new StringBuilder(str).append(" [audioqueue ").append(getTypeName()).append(" packetcount: ")
                                .append(Integer.toString(packetCount())).append(" packetsize: ").append(Integer.toString(averagePacketSize()))
                                .append("]").toString());
                        return;
                    }
                    AltAudioOutput altAudioOutput = this.altOutput;
                    if (altAudioOutput != null) {
                        altAudioOutput.log(i, new StringBuilder(str).append(" [audioqueue ").append(getTypeName()).append(" packetcount: ")
                                .append(Integer.toString(packetCount())).append(" packetsize: ").append(Integer.toString(averagePacketSize()))
                                .append("]").toString());
                        return;
                    }
                }
                // Reached when logLevel is below 5 or neither output exists; the suffixed text
                // then goes to the owner. Levels 0 and 1 at logLevel 5 or below skip this and
                // reach the owner unchanged.
                str = new StringBuilder(str).append(" [audioqueue ").append(getTypeName()).append(" packetcount: ")
                        .append(Integer.toString(packetCount())).append(" packetsize: ").append(Integer.toString(averagePacketSize()))
                        .append("]").toString();
            }
            appFlags.log(i, str, false);
        }
    }

    /**
     * Only flags the clear; run empties the list on its next pass. notifyAll under the lock wakes
     * takePacket so a blocked consumer returns promptly, and i appears only in the log.
     */
    public final void clearAll(int i) {
        try {
            if (this.owner.logLevel >= 9) {
                log(9, "EVENT, audio queue clear all a from: ".concat(Integer.toString(i)));
            }
            this.clearRequested = true;
            this.lastActivityTime = SystemClock.elapsedRealtime();
            synchronized (packets) {
                packets.notifyAll();
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Only sets the flag, without notify; run handles it after takePacket next returns, discarding
     * that packet and up to two more.
     */
    public final void dropOne(int i) {
        if (this.owner.logLevel >= 9) {
            log(9, "EVENT, audio queue dropp a from: ".concat(Integer.toString(i)));
        }
        this.dropRequested = true;
        this.lastActivityTime = SystemClock.elapsedRealtime();
    }

    /**
     * Removes the oldest packets under the list lock until at most keep remain; 10 queued with
     * keep 4 removes 6, and keep at or above the size changes nothing.
     */
    public final void dropKeep(int keep) {
        try {
            if (this.owner.logLevel >= 9) {
                log(9, "EVENT, audio queue dropp keep: ".concat(Integer.toString(keep)));
            }
            this.lastActivityTime = SystemClock.elapsedRealtime();
            synchronized (this.packets) {
                int excess = this.packets.size() - keep;
                if (excess < 1) {
                    return;
                }
                for (int i = 0; i < excess; i++) {
                    this.packets.remove(0);
                }
            }
            this.lastActivityTime = SystemClock.elapsedRealtime();
        } catch (Throwable unused) {
        }
    }

    /**
     * Returns false when stopped, when the output that type needs is missing, or on any exception.
     * Otherwise it returns decodePacket's result for type 0 and true for the other types,
     * including an unknown type, which is only logged.
     */
    public final boolean processPacket(AudioPacket audioPacket) {
        try {
            if (this.stopped) {
                return false;
            }
            this.processStartTime = SystemClock.elapsedRealtime();
            int level = this.owner.logLevel;
            boolean result = true;
            // At levels 5 to 10 only the first packet is logged; at level 11 or more every packet
            // is logged.
            if (level >= 5 && (this.processStage < 1 || level >= 11)) {
                log(5, "EVENT, AudioQueue process " + audioPacket.describe());
            }
            if (this.processStage < 1) {
                this.processStage = 1;
            }
            int queueType = this.type;
            if (queueType == 0) {
                AudioOutput audioOutput = this.output;
                if (audioOutput == null) {
                    return false;
                }
                result = audioOutput.decodePacket(audioPacket.data, audioPacket.length, audioPacket.sequence, audioPacket.timestamp, audioPacket.marker, audioPacket.kind, audioPacket.codec);
            } else if (queueType == 1) {
                AudioOutput audioOutput = this.output;
                if (audioOutput == null) {
                    return false;
                }
                audioOutput.playPacket(audioPacket.data, audioPacket.length, audioPacket.kind);
            } else if (queueType == 2) {
                AltAudioOutput altAudioOutput = this.altOutput;
                if (altAudioOutput == null) {
                    return false;
                }
                altAudioOutput.preprocessPacket(audioPacket.data, audioPacket.length);
            } else if (queueType == 3) {
                AltAudioOutput altAudioOutput = this.altOutput;
                if (altAudioOutput == null) {
                    return false;
                }
                altAudioOutput.encodePacket(audioPacket.data, audioPacket.length);
            } else if (queueType == 4) {
                AltAudioOutput altAudioOutput = this.altOutput;
                if (altAudioOutput == null) {
                    return false;
                }
                altAudioOutput.sendPacket(audioPacket.data, audioPacket.length);
            } else {
                log(3, "WARNING, invalid audioqueue type " + Integer.toString(this.type));
            }
            // Timing and statistics are gathered only at log level 5 and above, so below that
            // averagePacketSize relies on packetSize alone.
            if (this.owner.logLevel >= 5) {
                long duration = SystemClock.elapsedRealtime() - this.processStartTime;
                this.processDuration = duration;
                int logLevel = this.owner.logLevel;
                // A time over 800 ms always warns. Otherwise only the first timed packet is
                // reported, or at level 11 any packet over 10 ms.
                if (logLevel >= 3 && duration > 800L) {
                    log(3, "WARNING, AudioQueue process took " + Long.toString(this.processDuration) + " msec for " + audioPacket.describe());
                } else if (logLevel >= 5 && (this.processStage < 2 || (duration > 10L && logLevel >= 11))) {
                    log(3, "EVENT, AudioQueue process took " + Long.toString(this.processDuration) + " msec for " + audioPacket.describe());
                }
                if (this.processStage < 2) {
                    this.processStage = 2;
                }
                // Packets shorter than 10 bytes are kept out of the averages.
                int length = audioPacket.length;
                if (length >= 10) {
                    this.statLengthSum += length;
                    this.statPackets += 1L;
                    this.statTimeSum += this.processDuration;
                }
            }
            return result;
        } catch (Throwable th) {
            this.owner.logError(3, "AudioQueueProcess", th);
            return false;
        }
    }

    /**
     * Blocks while the list is empty and not stopped, waiting in 10 ms slices while the owner is
     * closing and 100 ms otherwise, so stopped and closing are rechecked even without notify.
     * Returns the oldest packet, or null for a marker packet, on error, or when it stops with an
     * empty list.
     */
    public final AudioPacket takePacket() {
        try {
            List list = this.packets;
            if (list == null) {
                return null;
            }
            synchronized (list) {
                while (this.packets != null && this.packets.isEmpty() && !this.stopped) {
                    this.lastBusyTime = SystemClock.elapsedRealtime();
                    // Each wait on an empty list records lastBusyTime and restarts the overflow
                    // pressure from zero.
                    this.overflowLevel = 0;
                    if (this.owner.closing) {
                        this.packets.wait(10L);
                    } else {
                        this.packets.wait(100L);
                    }
                }
                if (this.packets != null && !this.packets.isEmpty()) {
                    AudioPacket audioPacket = (AudioPacket) this.packets.remove(0);
                    // an empty marker packet only wakes the thread
                    if (audioPacket == null || audioPacket.kind != 98222 || audioPacket.data != null) {
                        return audioPacket;
                    }
                }
                return null;
            }
        } catch (Throwable th) {
            // Errors while the owner is closing are not logged.
            if (!this.owner.closing) {
                this.owner.logError(3, "AudioQueueGetData", th);
            }
            return null;
        }
    }

    /**
     * Updates packetSize, trims the list when it is too long, appends at the tail and wakes the
     * consumer. Returns false when the list is null or when an exception comes before the append;
     * after a successful append it returns true even if a later step fails.
     */
    public final boolean addPacket(AudioPacket audioPacket) {
        boolean added = false;
        boolean result = true;
        try {
            if (this.packets == null) {
                return false;
            }
            int level = this.owner.logLevel;
            if (level >= 5 && (this.firstPacket || level >= 11)) {
                log(5, "EVENT, AudioQueue add " + audioPacket.describe());
            }
            this.firstPacket = false;
            int length = audioPacket.length;
            // Zero-length packets leave the estimate alone. The first sized packet sets it and
            // later ones are blended 4:1, so 160 then 320 gives (640 + 320) / 5 = 192.
            if (length > 0) {
                if (!this.packetSizeKnown) {
                    this.packetSize = length;
                    this.packetSizeKnown = true;
                } else {
                    this.packetSize = ((this.packetSize * 4) + length) / 5;
                }
            }
            synchronized (this.packets) {
                int queued = this.packets.size();
                // With maxQueueSize 90: from 31 queued (over a third) each add raises
                // overflowLevel by 1, from 46 (over half) by 3, and from 91 packets are dropped.
                // Nothing is trimmed once stopped or closing.
                if (queued * 3 > this.owner.maxQueueSize && !this.stopped && !this.owner.closing) {
                    int raised = ++this.overflowLevel;
                    int doubled = queued * 2;
                    int maxSize = this.owner.maxQueueSize;
                    if (doubled > maxSize) {
                        this.overflowLevel = raised + 2;
                        if (queued > maxSize) {
                            try {
                                // overflowCount decays by the time since the consumer last waited.
                                // Under 10 s it restarts at 0. From 10 to 30 s it is capped at 3
                                // and lowered by one. From 30 to 60 s it is lowered by one, and
                                // beyond that it is kept. This overflow then adds one.
                                if (this.overflowCount > 0 && this.lastBusyTime != 0L) {
                                    if (SystemClock.elapsedRealtime() - this.lastBusyTime < 10000L) {
                                        this.overflowCount = 0;
                                    } else if (SystemClock.elapsedRealtime() - this.lastBusyTime < 30000L) {
                                        if (this.overflowCount > 3) {
                                            this.overflowCount = 3;
                                        }
                                        this.overflowCount--;
                                    } else if (SystemClock.elapsedRealtime() - this.lastBusyTime < 60000L) {
                                        this.overflowCount--;
                                    }
                                }
                                int overflows = ++this.overflowCount;
                                // After a drop the pressure score restarts at 150, whatever it was
                                // before.
                                this.overflowLevel = 150;
                                AltAudioOutput altAudioOutput = this.altOutput;
                                int dropCount;
                                // A fixed drop of 4 applies when either session's state is below
                                // 12, or when type is 2 to 4 and the alt session's output is
                                // running. Otherwise the drop grows with repeated overflows and
                                // with time since the consumer waited, a zero lastBusyTime
                                // counting as long ago. With 96 queued it drops 64 after more than
                                // two overflows and 40 s, 48 after more than one and 20 s, and 32
                                // otherwise.
                                if (altAudioOutput == null || altAudioOutput.session == null || altAudioOutput.session.state >= 12) {
                                    AudioOutput audioOutput = this.output;
                                    if (audioOutput != null && audioOutput.session != null && audioOutput.session.state < 12) {
                                        dropCount = 4;
                                    } else {
                                        int queueType = this.type;
                                        if ((queueType == 2 || queueType == 3 || queueType == 4) && altAudioOutput != null && altAudioOutput.session != null
                                                && altAudioOutput.session.output != null && altAudioOutput.session.output.running) {
                                            dropCount = 4;
                                        } else if (overflows > 2 && (this.lastBusyTime == 0L || SystemClock.elapsedRealtime() - this.lastBusyTime > 40000L)) {
                                            dropCount = doubled / 3;
                                        } else if (this.overflowCount > 1
                                                && (this.lastBusyTime == 0L || SystemClock.elapsedRealtime() - this.lastBusyTime > 20000L)) {
                                            dropCount = queued / 2;
                                        } else {
                                            dropCount = queued / 3;
                                        }
                                    }
                                } else {
                                    dropCount = 4;
                                }
                                if (this.owner.logLevel >= 3) {
                                    log(3, "WARNING," + getTypeName() + " queue size overflow " + Integer.toString(this.packets.size()) + " (" + Integer.toString(averagePacketSize()) + "). dropp " + Integer.toString(dropCount) + " packets");
                                }
                                // remaining is the count expected to remain; if removal left more, the
                                // whole list is cleared.
                                int remaining = this.packets.size() - dropCount;
                                for (int i = 0; i < dropCount; i++) {
                                    this.packets.remove(0);
                                }
                                if (this.packets.size() > remaining) {
                                    if (this.owner.logLevel >= 3) {
                                        log(3, "WARNING," + getTypeName() + " queue remove failed (" + Integer.toString(this.packets.size()) + "/" + Integer.toString(remaining) + ")");
                                    }
                                    this.packets.clear();
                                }
                            } catch (Throwable th) {
                                // Any failure while trimming empties the whole list rather than
                                // leaving it over capacity.
                                this.owner.logError(3, "AudioQueueAddDataOverflow", th);
                                try {
                                    this.packets.clear();
                                } catch (Throwable unused) {
                                }
                            }
                        }
                    }
                    // Once overflowLevel passes 200 (from 150, after 17 adds over half capacity)
                    // and the consumer has not waited for 20 s, the oldest packet is dropped and
                    // the score goes back to 150.
                    if (this.overflowLevel > 200 && (this.lastBusyTime == 0L || SystemClock.elapsedRealtime() - this.lastBusyTime > 20000L)) {
                        if (this.owner.logLevel >= 5) {
                            log(5, "EVENT," + getTypeName() + " queue size is " + Integer.toString(this.packets.size()) + " (" + Integer.toString(averagePacketSize()) + "). dropp one packet on subshigh " + Integer.toString(this.overflowLevel));
                        }
                        this.overflowLevel = 150;
                        try {
                            this.packets.remove(0);
                        } catch (Throwable unused) {
                        }
                    }
                } else {
                    // Below a third of capacity the score decays. It goes to 0 when the list is
                    // empty. With 1 to 3 queued it is capped at 100 and halved, so at most 50.
                    // Below a fifth it is capped at 160 and lowered by one; between a fifth and a
                    // third it stays.
                    int current = this.overflowLevel;
                    if (current > 0) {
                        if (queued < 1) {
                            this.overflowLevel = 0;
                        } else if (queued < 4) {
                            if (current > 100) {
                                this.overflowLevel = 100;
                            }
                            this.overflowLevel /= 2;
                        } else if (queued < this.owner.maxQueueSize / 5) {
                            if (current > 160) {
                                this.overflowLevel = 160;
                            }
                            this.overflowLevel--;
                        }
                    }
                }
                // The new packet is appended even after an overflow drop, and notifyAll under the
                // lock wakes takePacket.
                this.packets.add(audioPacket);
                added = true;
                this.packets.notifyAll();
            }
            // Before stage 3, the first add to find output's session, or else the alt output's
            // session, in state 11 to 14 sets stage 3 and tells the owner; otherwise it returns
            // without notifying.
            if (this.stage < 3 && !this.stopped && !this.owner.closing) {
                AudioOutput audioOutput = this.output;
                String message;
                if (audioOutput != null && audioOutput.session != null && audioOutput.session.state >= 11 && audioOutput.session.state < 15) {
                    this.stage = 3;
                    message = "audioqueue02 ".concat(getTypeName());
                } else {
                    AltAudioOutput altAudioOutput = this.altOutput;
                    if (altAudioOutput == null || altAudioOutput.session == null) {
                        return result;
                    }
                    int state = altAudioOutput.session.state;
                    if (state < 11 || state >= 15) {
                        return result;
                    }
                    this.stage = 3;
                    message = "audioqueue03 ".concat(getTypeName());
                }
                this.owner.notifyQueueState(this, message);
            }
        } catch (Throwable th) {
            result = added;
            this.owner.logError(3, "AudioQueueAddData", th);
        }
        return result;
    }

    /**
     * Stores this type's mean processing time in owner.queueProcessTimes, so 120 ms over 40
     * packets stores 3. It creates the five-slot array with -1 for types not yet reported, logs
     * the averages and resets the counters so the next call covers only later packets. Does
     * nothing below log level 5 or with no counted packets.
     */
    public final void logStats() {
        try {
            AppFlags appFlags = this.owner;
            if (appFlags.logLevel >= 5 && this.statPackets > 0L) {
                if (appFlags.queueProcessTimes == null) {
                    appFlags.queueProcessTimes = new int[5];
                    for (int i = 0; i < 5; i++) {
                        this.owner.queueProcessTimes[i] = -1;
                    }
                }
                AppFlags appFlags2 = this.owner;
                appFlags2.queueProcessTimes[this.type] = (int) (this.statTimeSum / this.statPackets);
                if (appFlags2.logLevel >= 5) {
                    log(5, "EVENT, audio queue stats avglength: " + Long.toString(this.statLengthSum / this.statPackets) + " avgtime: "
                            + Long.toString(this.statTimeSum / this.statPackets) + " allpackets: " + Long.toString(this.statPackets));
                }
                this.statPackets = 0L;
                this.statLengthSum = 0L;
                this.statTimeSum = 0L;
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * True only within 100 ms after lastActivityTime was set by a clear, drop or trim; false
     * before any such event and when the clock reads earlier than that time.
     */
    public final boolean recentlyFlushed() {
        if (this.lastActivityTime == 0L) {
            return false;
        }
        return SystemClock.elapsedRealtime() - this.lastActivityTime < 100L && SystemClock.elapsedRealtime() - this.lastActivityTime >= 0L;
    }

    /**
     * Registers the thread, then loops until stopped: it serves a pending clear, takes a packet,
     * serves a pending drop, notifies the owner on the first active packet and processes the
     * packet. An error in a pass is logged with step and followed by a 20 ms pause. A failure
     * during registration ends the thread through AppFlags.fatal.
     */
    @Override // java.lang.Thread
    public final void run() {
        try {
            this.owner.registerThread("AudioQueue_".concat(getTypeName()));
            if (this.owner.logLevel >= 5) {
                log(5, "EVENT, start audio queue");
            }
            this.stage = 0;
        } catch (Throwable th) {
            AppFlags.fatal("FATALCATCH: gh45fff");
            return;
        }
        try {
            while (!this.stopped) {
                // step is reported with any error of this pass
                int step = 17;
                try {
                    int dropped = 1;
                    // A clear on an empty list becomes a drop request, so the drop step below
                    // discards the packet that the next take returns.
                    if (this.clearRequested) {
                        this.clearRequested = false;
                        if (this.owner.logLevel >= 9) {
                            log(9, "EVENT, audio queue clear all b");
                        }
                        step = 101;
                        if (this.packets.isEmpty()) {
                            this.dropRequested = true;
                        } else {
                            step = 102;
                            synchronized (this.packets) {
                                this.packets.clear();
                            }
                        }
                        this.lastActivityTime = SystemClock.elapsedRealtime();
                        if (this.stopped) {
                            break;
                        }
                    }
                    AudioPacket takePacket = takePacket();
                    step = 18;
                    // With a drop or clear pending, the packet just taken is discarded and counted
                    // in dropped. The head is then removed and, if more than 3 remain, the middle
                    // one too. For example, 6 left after the take leaves 5, then index 2 is
                    // removed, 4 remain and dropped is 3. A clear requested during the wait stays
                    // set for the next pass.
                    if (this.dropRequested || this.clearRequested) {
                        this.lastActivityTime = SystemClock.elapsedRealtime();
                        takePacket = null;
                        if (!this.packets.isEmpty()) {
                            step = 102;
                            synchronized (this.packets) {
                                if (this.packets.size() > 0) {
                                    this.packets.remove(0);
                                    if (this.packets.size() > 3) {
                                        List list = this.packets;
                                        list.remove(list.size() / 2);
                                        dropped = 3;
                                    } else {
                                        dropped = 2;
                                    }
                                }
                            }
                        }
                        this.dropRequested = false;
                        this.lastActivityTime = SystemClock.elapsedRealtime();
                        if (this.owner.logLevel >= 9) {
                            log(9, "EVENT, audio queue dropp b " + Integer.toString(dropped));
                        }
                    }
                    if (takePacket != null) {
                        if (this.stopped) {
                            break;
                        }
                        // The first packet taken while either session is in state 11 to 14
                        // notifies the owner and moves to stage 4.
                        if (this.stage < 4) {
                            AudioOutput audioOutput = this.output;
                            AltAudioOutput altAudioOutput = this.altOutput;
                            if (audioOutput != null && audioOutput.session != null && audioOutput.session.state >= 11 && audioOutput.session.state < 15) {
                                this.stage = 4;
                                step = 104;
                                this.owner.notifyQueueActive("audioqueue2 ".concat(getTypeName()));
                            } else if (altAudioOutput != null && altAudioOutput.session != null && altAudioOutput.session.state >= 11 && altAudioOutput.session.state < 15) {
                                this.stage = 4;
                                step = 104;
                                this.owner.notifyQueueActive("audioqueue3 ".concat(getTypeName()));
                            }
                        }
                        step = 19;
                        processPacket(takePacket);
                    }
                } catch (Throwable th2) {
                    this.owner.logError(3, "AudioQueuethread " + Integer.toString(step), th2);
                    if (!this.stopped) {
                        AppFlags.sleepQuietly(20L);
                    }
                }
            }
            if (!this.owner.closing && this.owner.logLevel >= 5) {
                log(5, "EVENT, stop audio queue ".concat(Integer.toString(this.queueId)));
            }
            // Reached only once stopped is true, so shutdown skips its statistics log and only
            // tries to wake other waiters.
            shutdown();
        } catch (Throwable th3) {
            AppFlags.fatal("FATALCATCH: gh45fff");
        }
    }

    /**
     * Takes owner from output when one is given, otherwise from altOutput; type must be 0 to 4 for
     * processPacket and logStats to act. Each instance gets the next idCounter value as queueId.
     */
    public AudioQueue(AudioOutput audioOutput, AltAudioOutput altAudioOutput, int i) {
        try {
            this.type = i;
            if (audioOutput != null) {
                this.output = audioOutput;
                this.owner = audioOutput.owner;
            } else if (altAudioOutput == null) {
                if (this.owner.logLevel >= 5) {
                    log(5, "WARNING, invalid AudioQueue ctor call");
                }
            } else {
                this.altOutput = altAudioOutput;
                this.owner = altAudioOutput.owner;
            }
            this.packets = Collections.synchronizedList(new LinkedList<>());
            this.queueId = ++idCounter;
            if (this.owner.logLevel >= 5) {
                log(5, "EVENT, create new audio queue ".concat(Integer.toString(this.queueId)));
            }
        } catch (Throwable th) {
            AppFlags.fatal("FATALCATCH: gh45ftttwff");
        }
    }
}
