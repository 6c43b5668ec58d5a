/*
 * Command-line tool that maintains the builtin users JSON file, which BuiltinUserController reads.
 * main builds a Spring context from builtin-config.xml, and Spring's injection of IdentityConfig
 * into the constructor fills the static field that start relies on, so start must run only after
 * that bean exists. start loads the whole file into memory and applies one command: list, delete a
 * user, or create a user or set its password. It then writes the full list to a temporary file and
 * atomically moves that over the original. Normal completion ends in System.exit, with 0 on
 * success and 1 on usage or configuration errors.
 */
package com.lanretro.platform.identity.builtin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.util.IdentitySupportProperties;
import com.lanretro.platform.servicelib.IPasswordEncoder;
import com.lanretro.platform.servicelib.PBKDFEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class BuiltinMain {
    private static Logger LOGGER = LoggerFactory.getLogger(BuiltinMain.class);

    /**
     * Static, so the value injected into the bean is visible to start; it stays null until Spring
     * constructs the bean.
     */
    private static IdentityConfig identityConfig;

    /**
     * A second argument equal to delete removes the user, so the word delete can never be set as a
     * password through this tool.
     */
    private static final String DELETE = "delete";
    private static final String LIST = "list";
    /**
     * These three privileges are given to each user this tool creates; existing users keep theirs
     * when their password changes.
     */
    private static final String MANAGE_DOMAIN = "manage_domain";
    private static final String CREATE_SYSTEM_TOKEN = "create_system_token";
    private static final String VIEW_EVENTS = "view_events";

    public static Consumer<Map<String, String>> readSecretsCallback = IdentitySupportProperties::setAdditionalProperties;

    @Autowired
    public BuiltinMain(IdentityConfig identityConfig) {
        BuiltinMain.identityConfig = identityConfig;
    }

    public static void main(String[] args) throws Exception {
        ApplicationContext context =
                new ClassPathXmlApplicationContext("classpath:builtin-config.xml");

        BuiltinMain p = context.getBean(BuiltinMain.class);
        p.start(args);
    }

    private void start(String[] args) throws Exception {
        // Both checks exit with status 1 before the file is touched.
        if (!identityConfig.isBuiltinEnabled()) {
            System.err.println("The Builtin IdP has not been enabled; please set the builtin.enabled setting first");
            System.exit(1);
        }

        String filename = identityConfig.getBuiltinFile();

        if ((filename == null) || filename.isEmpty()) {
            System.err.println("Error: The builtin.file property has not been set");
            System.exit(1);
        }

        List<BuiltinUser> users = new ArrayList<>();

        // Indented output keeps the written users file readable by hand.
        ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

        try {
            // A missing file counts as an empty list, so the first create makes the file; any
            // other read or parse error propagates out of main.
            users = mapper.readValue(new File(filename), new TypeReference<List<BuiltinUser>>() {
            });
        } catch (FileNotFoundException ignored) {
        }

        LOGGER.debug("{} builtin users read", users.size());

        // list only prints usernames and writes nothing.
        if ((args.length == 1) && args[0].equals(LIST)) {
            for (Iterator<BuiltinUser> i = users.iterator();
                 i.hasNext(); ) {
                BuiltinUser o = i.next();

                System.out.println(o.getUsername());
            }

            System.exit(0);
        } else if (args.length == 2) {
            String username = args[0];
            String password = args[1];

            boolean deletePassword = false;

            if (DELETE.equals(password)) {
                for (Iterator<BuiltinUser> i = users.iterator();
                                                 i.hasNext(); ) {
                    BuiltinUser o = i.next();

                    // Matching ignores case and the loop keeps going, so every matching entry is
                    // removed, not just the first.
                    if (username.equalsIgnoreCase(o.getUsername())) {
                        i.remove();
                        System.out.println("Deleted user " + username);
                        deletePassword = true;
                    }
                }

                if (!deletePassword) {
                    System.out.println("Could not delete user " + username + ";user does not exist");
                }
            } else {
                IPasswordEncoder passwordEncoder = new PBKDFEncoder(identityConfig.getPeCurrentAlgorithm());
                String encodedPassword = passwordEncoder.encode(password);

                // Round-trip check: the new hash must verify against the same password, or the
                // process exits before anything is written.
                if (!passwordEncoder.isEqual(password, encodedPassword)) {
                    System.err.println("Failed to verify encoded password!");
                    System.exit(1);
                }

                boolean createNewUser = true;

                // Updates every case-insensitive match and stamps its modified time; a new user is
                // added only when none matches.
                for (BuiltinUser user : users) {
                    if (username.equalsIgnoreCase(user.getUsername())) {
                        System.out.println("Updated password for user " + username);
                        user.setPasswordHash(encodedPassword);
                        user.setModified(new Date());
                        createNewUser = false;
                    }
                }

                if (createNewUser) {
                    Set<String> privileges = new HashSet<>();
                    privileges.add(MANAGE_DOMAIN);
                    privileges.add(CREATE_SYSTEM_TOKEN);
                    privileges.add(VIEW_EVENTS);
                    // New users get a random URL-safe id, which the controller also accepts as a
                    // lookup key besides the username.
                    users.add(new BuiltinUser(Identifiers.newUrlSafeBase64Id(), username, encodedPassword, privileges));

                    System.out.println("Created user " + username);
                }
            }

            // The whole list goes to a sibling .tmp file and is then moved atomically, so readers
            // see either the old file or the new one; the file is rewritten even when a delete
            // found no user.
            String tempFilename = filename + ".tmp";

            mapper.writeValue(new File(tempFilename), users);

            Files.move(Paths.get(tempFilename), Paths.get(filename), StandardCopyOption.ATOMIC_MOVE);

            System.exit(0);
        } else {
            // CMD_NAME, when set, names the command in the usage text; otherwise the class's
            // canonical name is shown.
            String builtinCommandName = System.getenv("CMD_NAME");

            if (builtinCommandName == null) {
                builtinCommandName = BuiltinMain.class.getCanonicalName();
            }

            String helpMsg = "Usage: " + "\n" +
                    "List existing ICDx users: " + builtinCommandName + " "
                    + LIST + "\n" + "Create new ICDx user: " + builtinCommandName + " <user name> <password>" + "\n" +
                    "Change ICDx user password: " + builtinCommandName + " <user name> <new-password>" + "\n" +
                    "Delete ICDx user: " + builtinCommandName + " <user name> delete ";

            System.err.println(helpMsg);
            System.exit(1);
        }
    }
}
