package com.obledor.fishingplan.network.s3;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * One anonymous S3 client for the scheme bucket, shared by SchemeLoader and DownloadTask. The
 * system property "fishingplan.s3.endpoint" (e.g. "http://127.0.0.1:8765") points it at another
 * endpoint; without it the AWS default (us-east-1) is used. A changed setting gives a new client.
 */
public class S3ClientFactory {

    private static AmazonS3Client client;
    private static String clientEndpoint;

    public static synchronized AmazonS3Client getClient() {
        String endpoint = System.getProperty("fishingplan.s3.endpoint", "");
        if (client == null || !endpoint.equals(clientEndpoint)) {
            client = new AmazonS3Client(new AnonymousAWSCredentials(),
                    Region.getRegion(Regions.US_EAST_1));
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            if (!endpoint.isEmpty()) {
                client.setEndpoint(endpoint);
            }
            clientEndpoint = endpoint;
        }
        return client;
    }
}
