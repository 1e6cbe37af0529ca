// STAND-IN for the outside licensing SDK's licence-details record. Not the vendor's code.
package com.sencha.licenses.update;

/**
 * STAND-IN: the record the program builds for UpdatePing. The ping stand-in refuses every ping
 * and reads no value, so the builder keeps none.
 */
public class LicenseDetails {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder withDirectory(String value) {
            return this;
        }

        public Builder withProduct(String value) {
            return this;
        }

        public Builder withProductVersion(String value) {
            return this;
        }

        public Builder withEventType(String value) {
            return this;
        }

        public Builder withLastAccessedFile(String value) {
            return this;
        }

        public Builder withFeatures(String value) {
            return this;
        }

        public Builder withTrigger(String value) {
            return this;
        }

        public Builder withServiceRelease(String value) {
            return this;
        }

        public Builder withLicenseSerialNumber(String value) {
            return this;
        }

        public Builder withLicensedTo(String value) {
            return this;
        }

        public Builder withLicenseExpiryDate(String value) {
            return this;
        }

        public Builder withValidLicenseInfo(String value) {
            return this;
        }

        public Builder withPiracyLicenseInfo(String value) {
            return this;
        }

        public Builder withPiracyAuthorId(String value) {
            return this;
        }

        public Builder withCustom1(String value) {
            return this;
        }

        public Builder withCustom2(String value) {
            return this;
        }

        public Builder withCustom3(String value) {
            return this;
        }

        public Builder withCustom4(String value) {
            return this;
        }

        public Builder withCustom5(String value) {
            return this;
        }

        public LicenseDetails build() {
            return new LicenseDetails();
        }
    }
}
