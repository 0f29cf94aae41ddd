/*
 * Loads an RSA private key and its matching self-signed X.509 certificate from two DER files in
 * the app's files directory, creating both on first use. load holds a class-wide lock, so
 * concurrent callers cannot both find the files missing and generate different pairs. create
 * writes each file through a synced temporary file and a rename, the certificate first. load
 * regenerates both when either one is missing.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The key pair and self-signed certificate that this app shows phones when it pairs and connects.
 * Made once and kept in the app's private files, so a phone paired earlier still trusts it after a
 * restart or from another client.
 */
final class NearbyAdbIdentity {
    private static final Object LOCK = new Object();
    final PrivateKey privateKey;
    final Certificate certificate;

    private NearbyAdbIdentity(PrivateKey privateKey, Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    static NearbyAdbIdentity load(Context appContext) throws Exception {
        synchronized (LOCK) {
            File key = new File(appContext.getFilesDir(), "nearby_adb_key.der");
            File cert = new File(appContext.getFilesDir(), "nearby_adb_cert.der");
            // A lone file left by an interrupted first run counts as missing, so both are made
            // fresh together.
            if (!key.isFile() || !cert.isFile()) create(key, cert);
            // The key file holds PKCS#8 DER, the form getEncoded gives for an RSA private key.
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(key.toPath())));
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(cert.toPath())));
            return new NearbyAdbIdentity(privateKey, certificate);
        }
    }

    private static void create(File key, File cert) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Devicavo");
        // Validity starts one day (86,400,000 ms) in the past, so a phone whose clock is slightly
        // behind still accepts it, and lasts 20 × 365 days from there.
        Date start = new Date(System.currentTimeMillis() - 86_400_000L);
        Date end = new Date(start.getTime() + 20L * 365 * 86_400_000L);
        // Subject and issuer are the same name, and the serial is a random non-negative 64-bit
        // number.
        byte[] encoded = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()), start, end, name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
        write(cert, encoded);
        write(key, pair.getPrivate().getEncoded());
    }

    private static void write(File file, byte[] data) throws Exception {
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            output.getFD().sync();
        }
        // The final name only appears after the data is synced, so a crash mid-write leaves a
        // stray .tmp file rather than a truncated key or certificate.
        if (!temporary.renameTo(file)) throw new java.io.IOException("The connection identity could not be saved.");
    }
}
