package stubs;

import java.io.File;

/**
 * Starts the three stand-ins together on this machine: ElasticMQ as Amazon SQS on port 9324, the
 * API stand-in on port 18080 and the Cognito Identity stand-in (HTTPS) on port 18443. Run from the
 * stubs folder; the optional arguments are the API and Cognito ports.
 */
public class Stubs {
    public static void main(final String[] args) throws Exception {
        final int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        final int cognitoPort = args.length > 1 ? Integer.parseInt(args[1]) : 18443;
        System.setProperty("config.file", new File("elasticmq.conf").getAbsolutePath());
        org.elasticmq.server.Main.main(new String[0]);
        new ApiServer(new File("data/api.json"), apiPort, "http://127.0.0.1:9324").start();
        new CognitoServer(cognitoPort, new File("target/stubs.jks"), "changeit").start();
        System.out.println("Stand-ins ready: API http://127.0.0.1:" + apiPort + ", SQS http://127.0.0.1:9324, Cognito https://127.0.0.1:" + cognitoPort);
    }
}
