/*
 * Grants a user an activation key for one locker of a package. execute loads the receiver's
 * certificate, the package and that receiver's key store from the local repository. It then
 * unlocks the named seal's secret with the repository's signing certificate and asks that secret
 * to authorize the receiver's certificate. The resulting key is added to the store, which is then
 * saved. All three names must be set before execute runs, since it reads each of them.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.model.ActivationKey;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.tools.pkg.model.Seal;

public class GrantCommand extends BaseSenchaCommand {

    public void execute() {
        LocalRepository repo = getSenchaCommand().getRepo();

        // Load the certificate, package, receiver and their store of keys
        Certificate userCert = repo.getCertificateByName(getUserName());
        Model.Package pkg = repo.getPackage(getPackageName());
        // The store is picked by package name and the receiver's certificate id, so the new key
        // joins that user's keys for this package.
        ActivationKeyStore store = repo.getActivationKeys(getPackageName(), userCert.getId());

        Seal seal = pkg.getSeal(getLockerName());
        Certificate cert = repo.getSigningCertificate();
        // The secret is opened with this repository's own signing certificate; the receiver's
        // certificate only comes in at authorization.
        Seal.Secret secret = seal.getSecret(cert);

        // Authorize the user
        ActivationKey key = secret.authorize(userCert);

        // Add to store and save
        store.addKey(key);
        store.save();
    }

    public String getPackageName() {
        return _packageName;
    }

    @Doc("The package name to grant entitlements for")
    public void setPackageName(String packageName) {
        _packageName = packageName;
    }

    public String getUserName() {
        return _userName;
    }

    @Doc("The user name to grant entitlements for")
    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getLockerName() {
        return _lockerName;
    }

    @Doc("The portion of the package to grant entitlements for")
    public void setLockerName(String lockerName) {
        _lockerName = lockerName;
    }

    private String _userName;
    private String _packageName;
    private String _lockerName;
}
