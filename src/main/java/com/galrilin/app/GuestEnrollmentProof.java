/*
 * Immutable value holding an enrollment reference, an installation key and signature, a witness
 * signature and a certificate chain, with equals, hashCode and toString over all five fields.
 */
package com.galrilin.app;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GuestEnrollmentProof {
    private final String reference;
    private final String installationKey;
    private final String installationSignature;
    private final String witnessSignature;
    /**
     * Stored as passed without a copy, so changes the caller makes to the list later show up in
     * equals, hashCode and toString.
     */
    private final List<String> certificateChain;

    public GuestEnrollmentProof(String reference, String installationKey, String installationSignature, String witnessSignature, List<String> certificateChain) {
        Intrinsics.checkNotNullParameter(reference, "reference");
        Intrinsics.checkNotNullParameter(installationKey, "installationKey");
        Intrinsics.checkNotNullParameter(installationSignature, "installationSignature");
        Intrinsics.checkNotNullParameter(witnessSignature, "witnessSignature");
        Intrinsics.checkNotNullParameter(certificateChain, "certificateChain");
        this.reference = reference;
        this.installationKey = installationKey;
        this.installationSignature = installationSignature;
        this.witnessSignature = witnessSignature;
        this.certificateChain = certificateChain;
    }

    public final List<String> getCertificateChain() {
        return this.certificateChain;
    }

    public final String getInstallationKey() {
        return this.installationKey;
    }

    public final String getInstallationSignature() {
        return this.installationSignature;
    }

    public final String getReference() {
        return this.reference;
    }

    public final String getWitnessSignature() {
        return this.witnessSignature;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GuestEnrollmentProof)) {
            return false;
        }
        GuestEnrollmentProof guestEnrollmentProof = (GuestEnrollmentProof) obj;
        // Two proofs are equal only when all five fields are equal, with the chain compared by
        // List equality.
        return Intrinsics.areEqual(this.reference, guestEnrollmentProof.reference) && Intrinsics.areEqual(this.installationKey, guestEnrollmentProof.installationKey) && Intrinsics.areEqual(this.installationSignature, guestEnrollmentProof.installationSignature) && Intrinsics.areEqual(this.witnessSignature, guestEnrollmentProof.witnessSignature) && Intrinsics.areEqual(this.certificateChain, guestEnrollmentProof.certificateChain);
    }

    public int hashCode() {
        // Combines the five field hashes by multiplying by 31 and adding, in declaration order, so
        // swapping two field values changes the result.
        return (((((((this.reference.hashCode() * 31) + this.installationKey.hashCode()) * 31) + this.installationSignature.hashCode()) * 31) + this.witnessSignature.hashCode()) * 31) + this.certificateChain.hashCode();
    }

    public String toString() {
        // Fields appear in declaration order; the chain is printed with the list's own toString.
        return "GuestEnrollmentProof(reference=" + this.reference + ", installationKey=" + this.installationKey + ", installationSignature=" + this.installationSignature + ", witnessSignature=" + this.witnessSignature + ", certificateChain=" + this.certificateChain + ')';
    }
}
