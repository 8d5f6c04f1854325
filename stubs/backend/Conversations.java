/*
 * Stands in for the messages service's data: every message sent through the XMPP server (kept for
 * each of its participants), what each user has not acknowledged yet, the last message each user
 * has read in each thread (giving the unread counts), the snooze end of each user's threads and
 * whether each user passes on read receipts in a thread (where set; else the account's setting).
 * A thread is named by its participant hash: the lowercase hex MD5 of its participants' numbers,
 * sorted and joined with nothing. Everything lives in memory; every method locks the class.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

final class Conversations {
    /** Messages of each thread answered to a recent-messages request. */
    static final int RECENT_PER_THREAD = 20;
    /** Messages answered to one history request. */
    static final int HISTORY_PAGE = 20;

    private static final List<Stored> messages = new ArrayList<>();
    private static final Map<String, Stored> byUuid = new HashMap<>();
    /** Number -> uuids delivered to it and not acknowledged yet, in the order they were sent. */
    private static final Map<String, Set<String>> unacked = new HashMap<>();
    /** Number -> participant hash -> uuid of the last message read there. */
    private static final Map<String, Map<String, String>> lastRead = new HashMap<>();
    /** Number -> participant hash -> snooze end (unix seconds). */
    private static final Map<String, Map<String, Long>> snoozes = new HashMap<>();
    /** Number -> participant hash -> whether the user's read receipts there are passed on. */
    private static final Map<String, Map<String, Boolean>> readReceipts = new HashMap<>();
    /** Number -> participant hash -> when the thread last changed for that user (epoch ms). */
    private static final Map<String, Map<String, Long>> changed = new HashMap<>();
    private static long lastStamp;

    /** A message as the service keeps it. */
    static final class Stored {
        final String uuid;
        final String author;
        final SortedSet<String> participants;
        final String hash;
        final String body;
        /** The message's own extensions (the charge element), as XML, passed on unchanged. */
        final String extensions;
        final long stamp;

        Stored(String uuid, String author, SortedSet<String> participants, String body, String extensions, long stamp) {
            this.uuid = uuid;
            this.author = author;
            this.participants = participants;
            this.hash = participantHash(participants);
            this.body = body;
            this.extensions = extensions;
            this.stamp = stamp;
        }
    }

    private Conversations() {
    }

    static String participantHash(Collection<String> numbers) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(String.join("", new TreeSet<>(numbers)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps a message the author sent to the participants (the author among them), stamped with
     * the service's time, and leaves it unacknowledged for every other participant. A uuid already
     * kept (a message sent again) gives the message kept.
     */
    static synchronized Stored add(String uuid, String author, Collection<String> participants, String body, String extensions) {
        Stored stored = byUuid.get(uuid);
        if (stored != null) {
            return stored;
        }
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        SortedSet<String> all = new TreeSet<>(participants);
        all.add(author);
        stored = new Stored(uuid, author, all, body, extensions, lastStamp);
        messages.add(stored);
        byUuid.put(uuid, stored);
        for (String number : all) {
            if (!number.equals(author)) {
                unacked.computeIfAbsent(number, k -> new LinkedHashSet<>()).add(uuid);
            }
            touch(number, stored.hash);
        }
        return stored;
    }

    static synchronized void ack(String number, String uuid) {
        Set<String> uuids = unacked.get(number);
        if (uuids != null) {
            uuids.remove(uuid);
        }
    }

    /** The messages the user has not acknowledged, oldest first. */
    static synchronized List<Stored> unacknowledged(String number) {
        List<Stored> list = new ArrayList<>();
        for (String uuid : unacked.getOrDefault(number, new LinkedHashSet<>())) {
            list.add(byUuid.get(uuid));
        }
        return list;
    }

    /** The message if the user is one of its participants, else null. */
    static synchronized Stored message(String number, String uuid) {
        Stored stored = uuid == null ? null : byUuid.get(uuid);
        return stored != null && stored.participants.contains(number) ? stored : null;
    }

    /** The last RECENT_PER_THREAD messages of each of the user's threads, oldest first. */
    static synchronized List<Stored> recent(String number) {
        Map<String, Integer> taken = new HashMap<>();
        List<Stored> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Stored stored = messages.get(i);
            if (stored.participants.contains(number) && taken.merge(stored.hash, 1, Integer::sum) <= RECENT_PER_THREAD) {
                list.add(0, stored);
            }
        }
        return list;
    }

    /**
     * Up to HISTORY_PAGE messages of the thread older than the given one, oldest first; null when
     * the given message is not one of the user's in that thread.
     */
    static synchronized List<Stored> history(String number, String hash, String beforeUuid) {
        Stored before = message(number, beforeUuid);
        if (before == null || !before.hash.equals(hash)) {
            return null;
        }
        List<Stored> list = new ArrayList<>();
        for (int i = messages.indexOf(before) - 1; i >= 0 && list.size() < HISTORY_PAGE; i--) {
            if (messages.get(i).hash.equals(hash)) {
                list.add(0, messages.get(i));
            }
        }
        return list;
    }

    /** Records that the user has read up to the message; false when it is not one of the user's. */
    static synchronized boolean markRead(String number, String uuid) {
        Stored stored = message(number, uuid);
        if (stored == null) {
            return false;
        }
        Map<String, String> marks = lastRead.computeIfAbsent(number, k -> new HashMap<>());
        Stored previous = byUuid.get(marks.get(stored.hash));
        if (previous == null || previous.stamp < stored.stamp) {
            marks.put(stored.hash, uuid);
            touch(number, stored.hash);
        }
        return true;
    }

    static synchronized void snooze(String number, String hash, Long endTime) {
        snoozes.computeIfAbsent(number, k -> new HashMap<>()).put(hash, endTime);
        touch(number, hash);
    }

    static synchronized Long snoozeEndTime(String number, String hash) {
        return snoozes.getOrDefault(number, new HashMap<>()).get(hash);
    }

    static synchronized void setReadReceiptsEnabled(String number, String hash, boolean enabled) {
        readReceipts.computeIfAbsent(number, k -> new HashMap<>()).put(hash, enabled);
        touch(number, hash);
    }

    /** Drops the user's settings per thread: the account's setting, just changed, holds in every thread. */
    static synchronized void clearReadReceipts(String number) {
        readReceipts.remove(number);
    }

    /** Whether the user's read receipts in the thread are passed on: its own setting, else the account's. */
    static synchronized boolean readReceiptsEnabled(String number, String hash) {
        Boolean enabled = readReceipts.getOrDefault(number, new HashMap<>()).get(hash);
        return enabled != null ? enabled : Store.readReceiptsEnabled(number);
    }

    /** The user's threads (participant hashes) that changed at or after the time (epoch ms). */
    static synchronized List<String> threadsChangedSince(String number, long since) {
        List<String> hashes = new ArrayList<>();
        for (Map.Entry<String, Long> entry : changed.getOrDefault(number, new HashMap<>()).entrySet()) {
            if (entry.getValue() >= since) {
                hashes.add(entry.getKey());
            }
        }
        return hashes;
    }

    /** Messages of the thread others wrote after the last one the user read. */
    static synchronized int unreadCount(String number, String hash) {
        Stored read = byUuid.get(lastRead.getOrDefault(number, new HashMap<>()).get(hash));
        int count = 0;
        for (Stored stored : messages) {
            if (stored.hash.equals(hash) && !stored.author.equals(number) && stored.participants.contains(number)
                    && (read == null || stored.stamp > read.stamp)) {
                count++;
            }
        }
        return count;
    }

    private static void touch(String number, String hash) {
        changed.computeIfAbsent(number, k -> new HashMap<>()).put(hash, System.currentTimeMillis());
    }
}
