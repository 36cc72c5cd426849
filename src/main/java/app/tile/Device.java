/*
 * An immutable record of one configured device: its addresses, display name, relay count, whether
 * it has a password or energy metering, and the words used for on and off. Equality and hashing
 * cover all nine fields, so two Device objects are interchangeable only when every field matches.
 */
package app.tile;

import kotlin.jvm.internal.Intrinsics;

public final class Device {
    public final String id;
    public final String host;
    /**
     * This is the only field that may be null; equals and hashCode both handle null here, while
     * the other reference fields are expected to be non-null.
     */
    public final String remoteHost;
    public final String name;
    public final int relayCount;
    public final boolean hasPassword;
    public final boolean hasEnergy;
    public final String onWord;
    public final String offWord;

    public Device(String id, String host, String remoteHost, String name, int relayCount, boolean hasPassword, boolean hasEnergy, String onWord, String offWord) {
        this.id = id;
        this.host = host;
        this.remoteHost = remoteHost;
        this.name = name;
        this.relayCount = relayCount;
        this.hasPassword = hasPassword;
        this.hasEnergy = hasEnergy;
        this.onWord = onWord;
        this.offWord = offWord;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof Device && id.equals(((Device) obj).id) &&
                host.equals(((Device) obj).host) &&
                Intrinsics.areEqual(remoteHost, ((Device) obj).remoteHost) &&
                name.equals(((Device) obj).name) &&
                relayCount == ((Device) obj).relayCount &&
                hasPassword == ((Device) obj).hasPassword &&
                hasEnergy == ((Device) obj).hasEnergy &&
                onWord.equals(((Device) obj).onWord) &&
                offWord.equals(((Device) obj).offWord));
    }

    @Override
    public final int hashCode() {
        // Each field is folded in as h = h*31 + fieldHash, in the same order that equals compares
        // them, so equal devices always get equal hashes.
        int n = id.hashCode() * 31;
        final int hashCode = host.hashCode();
        // A null remoteHost adds 0, so it hashes like a host whose own hash is 0.
        int n2 = remoteHost == null ? 0 : remoteHost.hashCode();
        return (((((((n + hashCode) * 31 + n2) * 31 + name.hashCode()) * 31 + Integer.hashCode(relayCount))
                * 31 + Boolean.hashCode(hasPassword)) * 31 + Boolean.hashCode(hasEnergy))
                * 31 + onWord.hashCode()) * 31
                + offWord.hashCode();
    }

    @Override
    public final String toString() {
        return "Device(id=" + id + ", host=" + host + ", remoteHost=" + remoteHost + ", name=" + name + ", relayCount=" + relayCount + ", hasPassword=" + hasPassword + ", hasEnergy=" + hasEnergy + ", onWord=" + onWord + ", offWord=" + offWord + ")";
    }
}
