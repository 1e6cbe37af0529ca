/*
 * Provides certificate subcommands to create, check, merge and sign certificates, each a nested
 * command class returned by a factory method at the end. Option setters store values on the
 * command instance, and execute then loads certificate files through Certificate, applying the
 * default certificate or private key extension to bare names, acts on them and saves the result.
 * CheckCommand also builds a combined store of certificates from its from option, and execute
 * compares the signature counts against a required minimum. BaseCommand lets each subcommand reach
 * its parent CertCommands.
 */
package com.sencha.command.cert;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.CertificateFileStore;
import com.sencha.security.CertificateMemoryStore;
import com.sencha.security.CertificateMultiStore;
import com.sencha.security.Signature;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class CertCommands extends Commands
{
    public static class BaseCommand extends Command
    {
        /**
         * Get the parent CertCommands
         */
        protected CertCommands getCertCommands()
        {
            return getParent(CertCommands.class);
        }
    }

    @Doc("Create a new certificate")
    public static class CreateCommand extends BaseCommand
    {
        /**
         * Get the key bits.
         * @return key bits
         */
        public int getKeybits()
        {
            return _keyBits;
        }

        /**
         * Set the name.
         * @param name name to set
         */
        @Required @Doc("The name for the owner of the certificate")
        public void setName(String name)
        {
            _name = name;
        }

        /**
         * Set the email address.
         * @param name email to set
         */
        @Doc("The email address for the owner of the local repository")
        public void setEmail(String name)
        {
            _email = name;
        }


        /**
         * Set the password.
         * @param pswd password to set
         */
        @Doc("The password to apply to the private key (default is none)")
        public void setPassword(String pswd) {
            _password = pswd;
        }

        /**
         * Get the expiration.
         * @return expiration
         */
        public int getExpiration()
        {
            return _expiration;
        }

        /**
         * Set the expiration.
         * @param expiration number of years till expiration
         */
        @Doc("The number of years before the generated key pair becomes invalid")
        public void setExpiration(int expiration)
        {
            _expiration = expiration;
        }

        /**
         * Set the key bits.
         * @param bits number of key bits
         */
        @Doc("Specifies the number of bits for the generated public/private key pair")
        public void setKeybits(int bits)
        {
            _keyBits = bits;
        }

        /**
         * Set extra data.
         * 
         * @param data data in name:value format
         */
        @Doc("Extra data for the certificate (e.g., -data name1:value1 -data name2:value2")
        public void setData(String data)
        {
            // Splits at the first colon, so team:build:ci gives the key team and the value
            // build:ci. Without a colon, indexOf returns -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException. Repeating a key replaces the earlier value.
            int colon = data.indexOf(':');
            _data.put(data.substring(0, colon), data.substring(colon+1));
        }

        /**
         * Create a new certificate with the given name.
         */
        public void execute()
        {
            _logger.info("Creating certificate {}", _name);

            Certificate.GenerateData genData = new Certificate.GenerateData();
            genData.name  = _name;
            // Without an email option the address is derived from the name, so the name dev
            // becomes dev@localhost.
            genData.email = StringUtil.defaultString(_email, _name + "@localhost");
            genData.setExpiresYears(_expiration);
            genData.keyBits = _keyBits;

            Certificate cert = Certificate.generate(genData);
            for (Map.Entry<String, String> ent : _data.entrySet()) {
                String key = ent.getKey();
                // Extra data may not overwrite any value the generated certificate already holds;
                // the first such key raises ExArg before anything is saved.
                if (cert.getDataValue(key) != null) {
                    new ExArg("Cannot add duplicate or reserved key {0} to certificate", key).raise();
                }
                cert.setDataValue(key, ent.getValue());
            }

            // The output file name is built by RegexUtil from the name and the letter, digit,
            // underscore and hyphen pattern below. The same File is passed for both save targets,
            // along with the optional password.
            File file = new File(RegexUtil.extractMatchingChars(_name, _validNameCharsRe));
            cert.save(file, file, _password);
        }

        private static final Logger _logger = SenchaLogManager.getLogger();
        private static final Pattern _validNameCharsRe = Pattern.compile("[a-z0-9_-]", Pattern.CASE_INSENSITIVE);

        private final Map<String, String> _data = new  HashMap<String, String>();

        private String      _name;
        @SuppressWarnings("hiding")
        private String      _email;
        private String      _password;
        /**
         * Defaults used when the options are not given: certificates expire after 5 years, and
         * keys are 2048 bits.
         */
        private int         _expiration = 5;
        private int         _keyBits    = 2048;
    }

    @Doc("Check signatures on a certificate against other certificates")
    public static class CheckCommand extends BaseCommand
    {
        /**
         * Set the certificate source from which to check signatures.
         * @param name directory or certificate name.
         */
        @Doc("The certificate(s) or folder(s) from which to check")
        public void setFrom(String name)
        {
            // Accepts a comma-separated list. An entry that is a directory is added as a file
            // store. Any other entry is tried as a certificate file with the default extension
            // applied. Entries that don't exist only log a warning.
            for (String s : name.split(",")) {
                File f = new File(s);
                
                if (f.isDirectory()) {
                    _logger.info("Adding certificates from folder {}", f.getAbsolutePath());
                    addFrom(new CertificateFileStore(f));
                }
                else {
                    f = Certificate.applyDefaultCertFileExt(f);
                    if (f.exists()) {
                        _logger.info("Adding certificates {}", f.getAbsolutePath());
                        Certificate cert = Certificate.load(f);
                        addFrom(cert);
                    } else {
                        _logger.warn("No certificates found matching: \"{}\"", s);
                    }
                }
            }
        }
        
        public int getMinimumSignatures()
        {
            // An explicit option always wins, even 0. Otherwise no from source means 0 required
            // signatures and any source means 1, so a certificate with only its self-signature
            // fails once other certificates are supplied.
            if (_minimumSignatures != null) {
                return _minimumSignatures.intValue();
            } else
            if (_certStore == null) {
                return 0;
            } else {
                return 1;
            }
        }
        
        @Doc("The minimum number of valid signature required")
        public void setMinimumSignatures(int min)
        {
            _minimumSignatures = Integer.valueOf(min);
        }

        /**
         * Load the given certificate to check.
         * @param certName  certificate name.
         */
        public void execute(String certName)
        {
            File certFile = Certificate.applyDefaultCertFileExt(new File(certName));
            _logger.info("Loading certificate to check {}", certFile);
            Certificate cert = Certificate.load(certFile);
            // One-element arrays let the anonymous callback increment counters, because captured
            // locals must be final.
            final int[] failed = { 0 };
            final int[] passed = { 0 };
            cert.check(_certStore, new Certificate.Check() {
                @Override
                public void invalid(int index, Signature sig, Certificate signer) {
                    _logger.error("FAILED signature check by {} ({})", sig.getName(), index);
                    ++failed[0];
                }
                @Override
                public void notSigned() {
                    _logger.warn("Certificate is not self-signed.");
                    ++failed[0];
                }
                @Override
                public void skipped(int index, Signature sig) {
                    // Skipped signatures, whose signer is not in the store, count as neither
                    // failed nor passed, so they only affect the result through the minimum check.
                    _logger.warn("SKIPPED signature check by {} ({}) - certificate not found", sig.getName(), index);
                }
                @Override
                public void valid(int index, Signature sig, Certificate signer) {
                    _logger.info("Valid signature check by {} ({})", sig.getName(), index);
                    // Don't count the 0 index (e.g. self-signed)
                    if (index > 0) {
                        ++passed[0];
                    }
                }
            });
            // Failures are checked first, so a certificate with any failed signature is rejected
            // however many signatures passed. For example, failed 0, passed 1 and minimum 2 raise
            // the second ExDenied with 1 of required 2.
            if (failed[0] > 0) {
                new ExDenied("Certificate has {0} failed signature(s)", failed[0]).raise();
            }
            int min = getMinimumSignatures();
            if (passed[0] < min) {
                new ExDenied("Certificate has {0} of required {1} valid signature(s)", passed[0], min).raise();
            }
        }

        /**
         * Add a certificate source from a single certificate.
         * @param cert certificate to add as a base
         */
        private void addFrom(Certificate cert)
        {
            // All single certificates share one memory store. That store is registered with the
            // multi store only when it is first created, so it appears there once.
            if (_memStore == null) {
                _memStore = new CertificateMemoryStore();
                addFrom(_memStore);
            }
            _memStore.put(cert);
        }

        /**
         * Add a certificate source from a certificate store.
         * @param store store to add as a base
         */
        private void addFrom(Certificate.Store store)
        {
            // The multi store is created lazily; getMinimumSignatures uses its null state to tell
            // whether any source was given.
            if (_certStore == null) {
                _certStore = new CertificateMultiStore();
            }
            _certStore.add(store);
        }

        private static final Logger _logger = SenchaLogManager.getLogger();

        private CertificateMemoryStore _memStore;
        private CertificateMultiStore  _certStore;
        private Integer                _minimumSignatures;
    }

    @Doc("Merge signatures from one copy of a certificate to another")
    public static class MergeCommand extends BaseCommand
    {
        /**
         * Set the certificate name from which to merge signatures.
         * @param name certificate name.
         */
        @Required @Doc("Name of the certificate from which to copy signatures")
        public void setFrom(String name)
        {
            _from = name;
        }

        /**
         * Merge the signatures to the given certificate.
         * @param toCertName certificate to merge to
         */
        public void execute(String toCertName)
        {
            _logger.info("Merging signatures from {} to {}", _from, toCertName);

            File certFile = Certificate.applyDefaultCertFileExt(new File(_from));
            _logger.info("Loading source certificate {}", certFile);
            Certificate sourceCert = Certificate.load(certFile);
            // certFile is reused for the target, so the merged result is saved back over the
            // target certificate file; only that file is written.
            certFile = Certificate.applyDefaultCertFileExt(new File(toCertName));
            _logger.info("Loading target certificate {}", certFile);
            Certificate targetCert = Certificate.load(certFile);
            targetCert.mergeSignatures(sourceCert);

            _logger.info("Saving certificate {}", certFile);
            targetCert.save(certFile);
        }

        private static final Logger _logger = SenchaLogManager.getLogger();

        private String _from;
    }

    @Doc("Signs one certificate with another")
    public static class SignCommand extends BaseCommand
    {
        /**
         * set the signing certificate name.
         * @param name certificate name.
         */
        @Required @Doc("Name of the certificate with which to sign")
        public void setWith(String name)
        {
            _with = name;
        }

        /**
         * Set the password.
         * @param pswd password to set
         */
        @Doc("Password for the signing certificate's private key (default is none)")
        public void setPassword(String pswd) {
            _password = pswd;
        }

        /**
         * Sign the given certificate with the signing certificate.
         * @param certToSign certificate to sign
         */
        public void execute(String certToSign)
        {
            _logger.info("Signing {} with {}", certToSign, _with);

            File certFile = Certificate.applyDefaultCertFileExt(new File(_with));
            // The signing certificate and its private key are looked up from the same base name,
            // with the default certificate and private key extensions applied. The key is opened
            // with the optional password.
            File privateKeyFIle = Certificate.applyDefaultPrivateKeyExt(new File(_with));
            _logger.info("Loading signing certificate {}", certFile);
            Certificate signingCert = Certificate.load(certFile, privateKeyFIle, _password);
            certFile = Certificate.applyDefaultCertFileExt(new File(certToSign));
            _logger.info("Loading certificate to sign {}", certFile);
            // The certificate to sign is loaded without a private key, and after signWith the
            // result overwrites its own file.
            Certificate cert = Certificate.load(certFile);

            _logger.info("Signing certificate");
            cert.signWith(signingCert);
            _logger.info("Saving signed certificate {}", certFile);
            cert.save(certFile);
        }

        private static final Logger _logger = SenchaLogManager.getLogger();

        private String _with;
        private String _password;
    }
    
    /**
     * Each factory returns a new instance, so option values set on one command object do not carry
     * over to another.
     */
    public CreateCommand createCreate()
    {
        return new CreateCommand();
    }

    public CheckCommand createCheck()
    {
        return new CheckCommand();
    }

    public MergeCommand createMerge()
    {
        return new MergeCommand();
    }

    public SignCommand createSign()
    {
        return new SignCommand();
    }
}
