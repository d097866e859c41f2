package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class ClientCoreIDStoreTest {

    /** Run in a child VM whose working directory holds the ID file: prints the client ID. */
    public static void main(String[] args) throws Exception {
        final URL codebase = new URL("http://127.0.0.1/");
        MivitecSystemContext context = (MivitecSystemContext) Proxy.newProxyInstance(ClientCoreIDStoreTest.class.getClassLoader(),
                new Class[] { MivitecSystemContext.class }, (proxy, method, margs) -> "getCodeBase".equals(method.getName()) ? codebase : null);
        System.out.println(new ClientIDStore(context).getOrCreateClientID());
    }

    @Test
    void oversizedIDFileIsReplacedNotReadForever(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve(ClientIDStore.CLIENT_STORE_FILE_NAME), new byte[5000]);
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ClientCoreIDStoreTest.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        boolean done = child.waitFor(15, TimeUnit.SECONDS);
        if (!done) child.destroyForcibly();
        assertTrue(done, "reading the ID file did not finish");
        String id = new String(child.getInputStream().readAllBytes()).trim();
        assertEquals("N501:" + id, Files.readString(dir.resolve(ClientIDStore.CLIENT_STORE_FILE_NAME)));
    }
}
