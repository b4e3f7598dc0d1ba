/*
 * Immutable value holding an enrollment reference, an installation key and signature, a witness
 * signature and a certificate chain, with equals, hashCode and toString over all five fields.
 */
package com.galrilin.app;

import java.util.List;

import y4.l;

public final class GuestEnrollmentProof {
    private final String reference;
    private final String installationKey;
    private final String installationSignature;
    private final String witnessSignature;
    /**
     * Stored as passed without a copy, so changes the caller makes to the list later show up in
     * equals, hashCode and toString.
     */
    private final List certificateChain;

    public GuestEnrollmentProof(String reference, String installationKey, String installationSignature, String witnessSignature, List certificateChain) {
        l.f(reference, "reference");
        l.f(installationKey, "installationKey");
        l.f(installationSignature, "installationSignature");
        l.f(witnessSignature, "witnessSignature");
        l.f(certificateChain, "certificateChain");
        this.reference = reference;
        this.installationKey = installationKey;
        this.installationSignature = installationSignature;
        this.witnessSignature = witnessSignature;
        this.certificateChain = certificateChain;
    }

    public final List getCertificateChain() {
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
        return l.b(this.reference, guestEnrollmentProof.reference) && l.b(this.installationKey, guestEnrollmentProof.installationKey) && l.b(this.installationSignature, guestEnrollmentProof.installationSignature) && l.b(this.witnessSignature, guestEnrollmentProof.witnessSignature) && l.b(this.certificateChain, guestEnrollmentProof.certificateChain);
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
