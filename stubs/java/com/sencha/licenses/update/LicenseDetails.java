package com.sencha.licenses.update;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the outside licensing SDK's licence-details record: it only holds the
 * values that the program hands to UpdatePing. Not the vendor's code.
 */
public class LicenseDetails {

    private final Map<String, String> _values;

    private LicenseDetails(Map<String, String> values) {
        _values = values;
    }

    public Map<String, String> getValues() {
        return _values;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, String> _values = new LinkedHashMap<>();

        public Builder withDirectory(String value) {
            _values.put("Directory", value);
            return this;
        }

        public Builder withProduct(String value) {
            _values.put("Product", value);
            return this;
        }

        public Builder withProductVersion(String value) {
            _values.put("ProductVersion", value);
            return this;
        }

        public Builder withEventType(String value) {
            _values.put("EventType", value);
            return this;
        }

        public Builder withLastAccessedFile(String value) {
            _values.put("LastAccessedFile", value);
            return this;
        }

        public Builder withFeatures(String value) {
            _values.put("Features", value);
            return this;
        }

        public Builder withTrigger(String value) {
            _values.put("Trigger", value);
            return this;
        }

        public Builder withServiceRelease(String value) {
            _values.put("ServiceRelease", value);
            return this;
        }

        public Builder withLicenseSerialNumber(String value) {
            _values.put("LicenseSerialNumber", value);
            return this;
        }

        public Builder withLicensedTo(String value) {
            _values.put("LicensedTo", value);
            return this;
        }

        public Builder withLicenseExpiryDate(String value) {
            _values.put("LicenseExpiryDate", value);
            return this;
        }

        public Builder withValidLicenseInfo(String value) {
            _values.put("ValidLicenseInfo", value);
            return this;
        }

        public Builder withPiracyLicenseInfo(String value) {
            _values.put("PiracyLicenseInfo", value);
            return this;
        }

        public Builder withPiracyAuthorId(String value) {
            _values.put("PiracyAuthorId", value);
            return this;
        }

        public Builder withCustom1(String value) {
            _values.put("Custom1", value);
            return this;
        }

        public Builder withCustom2(String value) {
            _values.put("Custom2", value);
            return this;
        }

        public Builder withCustom3(String value) {
            _values.put("Custom3", value);
            return this;
        }

        public Builder withCustom4(String value) {
            _values.put("Custom4", value);
            return this;
        }

        public Builder withCustom5(String value) {
            _values.put("Custom5", value);
            return this;
        }

        public LicenseDetails build() {
            return new LicenseDetails(_values);
        }
    }
}
