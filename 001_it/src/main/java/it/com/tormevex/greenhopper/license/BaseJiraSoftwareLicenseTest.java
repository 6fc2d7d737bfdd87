/*
 * Sets up license states and user access for license-related browser tests, so subclasses can
 * switch the server between valid, missing, invalid, expired and user-limit-exceeded licenses and
 * log in as users with known application access. Once per class, setupClass builds the static
 * license and user controllers that every later helper relies on. Before each test, setup installs
 * valid Core and Software licenses and moves application access from the default groups onto two
 * dedicated groups. After each test, tearDown deletes the users made by the login helpers. At
 * class end, cleanup reinstalls valid licenses and gives the default groups their access back.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.functest.greenhopper.UserController;
import com.atlassian.functest.greenhopper.rest.internal.client.JiraSoftwareLicenseControl;
import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.functest.framework.backdoor.LicenseControl;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.classic.component.Header;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

public abstract class BaseJiraSoftwareLicenseTest extends AbstractGreenHopperWebTest {
    private static final Logger log = Logger.getLogger(BaseJiraSoftwareLicenseTest.class);

    /**
     * Application keys passed to the user controller when access is granted to or removed from a
     * group.
     */
    private static final String JIRA_CORE_APPLICATION = "jira-core";
    private static final String JIRA_SOFTWARE_APPLICATION = "jira-software";
    /**
     * The two dedicated groups that setup gives application access to; the default jira-users
     * group has its access removed, so membership here is what decides a test user's access.
     */
    private static final String SOFTWARE_USERS_GROUP = "software-users";
    private static final String CORE_USERS_GROUP = "core-users";
    private static final String JIRA_USERS_GROUP = "jira-users";

    /**
     * Encoded license keys installed through the backdoor license control; the code treats them as
     * opaque and picks the license state only by which constant it installs.
     */
    private static final String VALID_SOFTWARE_LICENSE = "AAAB2g0ODAoPeNp9kl1v2jAUhu/9KyztDskrXLjkjMQaIxfLwrsHJQf9xYGsK9qUdSyqrXu0taKjs\ntIy3DM6Xk02v/Gol0+qvsbk3pDE9Orjcs4attDkcyTPO6gN4sCIpwOqJBHhJQgLmTFZYWhAtghQk\nPoXWNm8xnFBbrRMzB3KExhAdKv6xhFW9ec5yQcDNGJ4w7z2uOdFWBIRa7pt9E1koLVT3G5mhamoI\nvIqSN3G2Bmz3Yq7K8c6vq9XHy1Ntd/jacZyzMU2D5SoyHuXjb1Q2QKK1vrPbbWvku0aRrQm7gf1c\nsakrg3NAPM8zgHyWwfDgQluKxwSOMlHRqYHjGqQ0jHkBsziuXDMsIex1jjcfOmo04MIE2rEYUU5P\nKTLKXtbsnnbyuuKWiEVVPbHSYdl1qO7+LjFQh68OzvgPiAfoWK28YCt4DoR3GharBoymCKLFD5Qq\nJwgahyez24zGjsBGhqwW6heV553fAvh+dpfPsf5zQl9YsWEhl+k5bgvnNGp/2v6XMBxQdq9oMtGM\nOoOYCwTFhinNwirpGrwOCX06DNXya2GMDhJysL6Fa6G5HEFaTHBQLdPMxDwVnkDvpLeTc713F2EN\nk5Hy/A1KiSwj/1V/4d4JyRLALV3JKAoCdCQcgGwP7OXVqDzkWlzKnynMZIVgwRRVYCWbxqGe0HoA\nZS7yH/g/WwboPjHR40pt";
    private static final String VALID_CORE_LICENSE = "AAABvg0ODAoPeNp9kkuPmzAUhff8iit1F4cW9DmXRnTnG3dpsxtQBUm7rKHNDbKs7AiPjPDu27Bx2\nLTHdMVxnDE/n+tos0GINyderbVxH2VLXaagmlODh7j1mR48VC8ur6UkKGHRyJykfq8NUhz7Lk/IG\nAkknum8jHoNZJLstDMSIPoCat6sabLnzn8VD91lJ88rl/yvKfpOyhI4uoYbGmyJiiFwJSeKPvazB\ny5C74wAHU3F+ulAiKgdVusnVvbnRx85oZD0JP5d1QN9Myml9H1xA3JeLFnIvhoj/qBDp71dU0aeO\nUmoCfjtLIWhndunounf1/w7zMsoEjHISUIL6VWI8aEhGAJUAhbWgyxVktI+mTBkwlqLAxmsp0CiT\nfWKvdK7sQxO1Cf+6x8kww5g229L/7h6uWaPwNTnUOPQqSJEIoZuIoxe9IaXD9KGx7yvrk6MDBnUl\nRCNNA0/446hOoecslkn9kPT9AgPl4P+2ne+sMxyHIG9U/bjV9NyGHCSYXERJZ6k7/bFHBPbb+ShD\nIE3cc3/HESFdcwKUVDHabzncBCfmZV2VgAZYkd7t6i9li8DjjbXnxCajyOQs80zFc21PTgAIEP2J\nA9wgeezgVdK5ZZsMeRE6WMXQlJM7IVGxxJxD7/+3RD/PZu92kLEJp==O42hk";
    private static final String EXPIRED_SOFTWARE_LICENSE = "AAAByQ0ODAoPeNp9kkuP2jAUhff+FZa6Q3OFwKGlEkKGEU8JpLtGQok+Ges2vBwRJeuPTY++ipB9A\nyx2PN+h0++he3+adAALAnCfudRzMG4prbesgbNR2JAOUuxxAEzx8cG96TONfZZEbJsmPeF+jXBuG\nrEPd+7Jpk6cQhVIxRKuceR6rvtxlSI6kcRagDOBpoTvwTCs4BLKZ0aLN2mco/jbv9f+3yUwg5ekK\nSwAm//QINPsaB7F2YgMfsF+qVjMtO9/UKTdY12HL5Z752If3AbphBmiw3InXjnz7qtrFjAo2qFp4\nJ0F0XhCn8KtcqVyzpUiCRaqFyWvdtS4QFACaUknAJ/Ev2sb4pHA63Dj2icpF+tFymIJL3VpmFQtK\noJGB5uLwyS32ctQuY7+zgr5/6NJt3io+JZeuVsjTVdF1nAWOGpQ3kPGr3NJHiYDweQpMIqEud6IF\n6G+DetJYip/n5mUZbb4L0WEGIq+ql5J0CL3/ixAkKU/bLy+qMhMbjTpiO2gZnOy4vwtqPTHvQ+h4\n6yJjrd2Qh/fHQVl/K03NltcUVBY9ipfpMi1kU6nCBl6YvNh5hUP7n9hbCJ/IkShwqQvXH0g7kB1X\nKu3L2QmXAVAJa9D3eVahxyBO2k0zXj2MlkbO7rFKFBXZUvZh5jx5cWG8ab4346OE2gVJE==V23hj";
    private static final String USER_EXCEEDED_SOFTWARE_LICENSE = "AAAB2Q0ODAoPeNp9kstu2zAQRff8CgLdGaCztbWATpBOUlZTB0rknPPGpeP8LquNXaPCpkL/bAcPL\nNbH7BSWmbS36ju4r30Zs1+6nMrW7+ezKjxGHG4hUMgb3popOSE3DOhIcQ3LW4oVchVMCINp7GQnP\nFPmPPTkQ2PQiZDM2ZHKcJUIhUpvPkFayh5YV3sbID+FfY0BE0tFvLeZjtk+JNPv2pJ0cRZgySPXL\nc4g5arQcTe+dmyscgyTLrogttuTcR22xxiR3egg3ItH3mEyLmA4ZQF3iaVMeOxKdqFdFb0chv7f2\na5Mc1MoZUvMgt7ly1YFdIk1aPPCtHZTXai8hBQdjo0o6kB00BrFyEE8DDQtQOT7d2YopvFVhkJAz\nnaF+5I6stueE/iufcvmgwLBl3T64O7/9Gpwz02L687Hegh97o5pYL3bukQgCezAv26ksqbFtdNTd\nlFHNc5nM92HD7KDd4NpzgLnTBxdVCZ/9rXs703JPs+lhuXk+sPbEhesBKCGFPzBGQhPva5X3suKO\nvWoyGdW7PJ8uwFfrP6qoRnWyeL7tqt9OI6FMwgnpO3dyLM0YgC0hnXWB/EUnFDydIYac1rRB/g84\n/vSE95E6yFHI/6sIUzD/NKHqUf4GKaDFLVjRHZdTZdLYul5yyrVedulvwzdEhCQ3SxILxOL3i0ih\niORMhqVejoSkx==N61kr";

    private static final String VALID_CORE_AND_SOFTWARE_LICENSE = "AAACZA0ODAoPeNqVVF1v2kAQfPevOKlvkWxsA0WJZCnElhZabNWjpit9V7u6gJJ4xSDvXkb8Hgukb\nGdLPnrO4WU3muO0+mfhp/ALy+R7kNz86+bp+OOmk4Twi93l56WZ6gFLM60mS3edklQtTORVUTgiL\noR2OR2xXv3j72ZfrISWCUNkm0q1Np5Fq7gMaNu9XFx67MLUgtanDJGLbvdgJiyKH6snmxqm2UPGX\nUPwQrMLDgVyVWBlgXmLaPD0Id+qDnPyjQwu6C4Ac+S3HIujwCUkJWT4flPbsAlNokOUGB6bVOX+d\npdJ5YWhfDDllK4xOZc6hoOAx4rXZ2akGzMhy9/5alDZ0KGJtebFye+LFHeW9FgzY3DWofRpVUJBW\n9e7A+nkOk7VooG/60JJFq6voNRQIeskN6QR8wfIh4T6PExccqsxmDhIP6Ofa//FrBhg2pNyN3bhZ\nlrLCOfzKvzgbMCFeZLHOnlW0/zb2775rISmx67jasO3TeUvEJ28E1fJ0DJwPHy8Zi15Q680Uc5t6\nmtkZ1EH0yqbGL3a79HvVX3KB5YM2ONZSm4veKBPGkDkKUF144btYyYqDZRknWI4W/q/+mEpyEqKY\n0SHCFHgg++L2U8cGPOGm2GgtcmihOfT0tGEFDFqzt2ijUHMsB0LFNCqTpEdsP+2GzJCk27ord0Jx\nI5VQdHgx+JIIlZoFKCadFATTiXFX9sAczJjIcwrkNJPCcEYE1RA4VvKygUt98ScuFsQ61a444paX\nRSg/hKbc9/77D5M3lw6iDA2L+AlH5mu7ksg9Uvuai1gkiktUoX13MqmrfWGWULfHgM3+WOeKGP0R\n5/QBjAcrESlAC1aymTVC/6jBnV9woKPjvTaFNbYcKs0jlE=M00cw";

    private static final String INVALID_JST_LICENSE = "AAACbA0ODAoPeNqVVF1vmzAUfedXWNpbJShk6z4iITUBukG3wVCn5jetjHE0zGihE8qdq9+gN3Set\nGEyDkKgfQix5kHD7nyM5GjBQ3oavZb4H9py8o1x5NWJOpm7aXPg0kLg3T/+/FSvT84H8lmDMr1fk\n4XvnwwReW+hMjpaMdcJBUUdzQPbjTlCNUkxNOaDRt39sezSPtXM51GULbdmKeTcJXKtwjCT3ocBT\niaFtFMUdlzzh1C7daHjTieRY6Eh0PIWP5E2TQQwugIHm4VBQIk6dPF6hv881nqotOuYypwQ/84wV\nh2iKXaHtf2rIcaRLT+Sk1J33CjqzYBPrnsxapk7wwVgXsKnaEvFMSXflw9BgOsXmQEhses+Dvd9r\n2uJSwGvLUxOLyggSKWvYz+ZJ1nWziRA0hPh14C7jshMCOSPPZjq6AC8Td421ndXf2t3HT2HsDsdm\nXBC2hn6Fgo7xjymPFre7TlhZpinSRDANmLx+7a7bXTb6tznGLynrB7RNRUZPkL9/AYV/ltfIDcml\n+hvN76rxej4OSWRT4AA+7GPZVepMyTt3YL2Sg3A8G0DKA6EwO9W5U9Jy9QKygP8wtw/qnNY+31JF\ntN9VZqRrMc/VIF16xB+se/1MISuXNH9l6+gA/soazsinpivQUssxT2fUXdx6UHunYzdsK7TIrXy2\nzAxNBIauuBm4g+V5nW4//i3URtKxq0csJkAAU52YZUVJ86ounHf43wYGfGPlIASckDfzOsZbaoi9\ncJ5bS9EN2qAp9wXz8U+d4iR4Y6tKlcEx+JowOms1QGUAfpCpTGO/Hp76yUjt3I8/mJ6+fzDSTgXW\nFJCU/3VYVCzYin3XxmCUROPUI6kFcSTAMRVI2ctPdkesrkSu2RsSD+iEs==H75fb";

    /**
     * Static so that the static class-level hooks can use it; it is null until setupClass runs.
     */
    protected static LicenseControl licenseControl;

    @Inject
    protected PageElementFinder finder;

    /**
     * Injected per test instance and used only to delete the current Software license before a
     * different one is installed; its delete call is what can throw JSONException in the license
     * helpers.
     */
    @Inject
    protected JiraSoftwareLicenseControl jiraSoftwareLicenseControl;

    /**
     * Shared by the static helpers; it is created in setupClass, so calling login or
     * addUserToGroups before that would hit a null controller.
     */
    private static UserController userController;

    /**
     * Fixed test accounts; login uses each username as the password too, and tearDown deletes
     * every constant's user after each test whether it was created or not.
     */
    public static enum Users {
        CORE("coreuser"),
        SOFTWARE("softwareuser"),
        CORE_AND_SOFTWARE("coresoftwareuser"),
        UNWANTED_USER("unwanteduser"),
        NO_APP_ACCESS("noappaccess");

        private String username;

        Users(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

    }

    public static class Groups {
        public static final String JIRA_ADMINISTRATORS = "jira-administrators";

        @Deprecated
        public static final String JIRA_DEVELOPERS = "jira-developers";
    }


    /**
     * Runs once before any test in the class, so the controllers are built a single time against
     * the environment's data.
     */
    @BeforeClass
    public static void setupClass() {
        licenseControl = new Backdoor(getEnvironmentData()).license();
        userController = new UserController(getEnvironmentData());
    }

    /**
     * Installs the Core license before the Software one and then rewires access; the admin account
     * is added to both dedicated groups before the default groups lose access.
     */
    @Before
    public void setup() {
        jira.quickLoginAsSysadmin();

        licenseControl.set(VALID_CORE_LICENSE);
        licenseControl.set(VALID_SOFTWARE_LICENSE);

        // Application access comes only from the dedicated core/software groups, not the default groups
        userController.giveGroupApplicationAccess(CORE_USERS_GROUP, JIRA_CORE_APPLICATION);
        userController.giveGroupApplicationAccess(SOFTWARE_USERS_GROUP, JIRA_SOFTWARE_APPLICATION);
        userController.addUserToGroups(jira.getAdminCredentials().getUsername(), CORE_USERS_GROUP, SOFTWARE_USERS_GROUP);
        // Runs before every test, but the matching restore happens only in cleanup, so
        // default-group access stays removed for the whole class run.
        removeAppAccessFromDefaultGroups();

        // Turns the onboarding-disable dark feature on site-wide; cleanup turns it off again at
        // class end.
        backdoor().darkFeatures().enableForSite("jira.onboarding.feature.disabled");
    }

    /**
     * Logs in as sysadmin first, since deleting users needs admin rights and the test may have
     * ended logged in as a test user.
     */
    @Override
    @After
    public void tearDown() {
        jira.quickLoginAsSysadmin();
        for (Users user : Users.values()) {
            userController.deleteUser(user.getUsername());
        }
    }

    /**
     * Reverses setup's site-wide changes in the opposite order: dark feature off, both valid
     * licenses reinstalled, then default-group access restored.
     */
    @AfterClass
    public static void cleanup() {
        jira.quickLoginAsSysadmin();

        backdoor().darkFeatures().disableForSite("jira.onboarding.feature.disabled");

        licenseControl.set(VALID_CORE_LICENSE);
        licenseControl.set(VALID_SOFTWARE_LICENSE);

        restoreAppAccessToDefaultGroups();
    }

    /**
     * Installs only the valid Software license, without first deleting the current one or
     * reinstalling Core.
     */
    public void setValidSoftwareLicense() {
        licenseControl.set(VALID_SOFTWARE_LICENSE);
    }

    /**
     * Deletes the current Software license, installs the invalid one, then the valid Core license;
     * a JSONException from any step becomes a test failure instead of a thrown exception.
     */
    public void setInvalidSoftwareLicense() {
        try {
            jiraSoftwareLicenseControl.delete();
            licenseControl.set(INVALID_JST_LICENSE);
            licenseControl.set(VALID_CORE_LICENSE);
        } catch (JSONException e) {
            Assert.fail("Setting invalid Software license failed with exception: " + e);
        }
    }

    /**
     * Leaves the server with the valid Core license and no Software license, as the Software one
     * is deleted first.
     */
    public void setCoreOnlyLicense() {
        try {
            jiraSoftwareLicenseControl.delete();
            licenseControl.set(VALID_CORE_LICENSE);
        } catch (JSONException e) {
            Assert.fail("Setting Core license failed with exception: " + e);
        }
    }

    /**
     * Deletes the Software license and installs a single license that covers both applications.
     */
    public void setValidCoreAndSoftwareLicense() {
        try {
            jiraSoftwareLicenseControl.delete();
            licenseControl.set(VALID_CORE_AND_SOFTWARE_LICENSE);
        } catch (JSONException e) {
            Assert.fail("Setting Core license failed with exception: " + e);
        }
    }

    /**
     * Same order as the invalid case: delete Software, install the expired Software license, then
     * reinstall valid Core.
     */
    public void setExpiredSoftwareLicense() {
        try {
            jiraSoftwareLicenseControl.delete();
            licenseControl.set(EXPIRED_SOFTWARE_LICENSE);
            licenseControl.set(VALID_CORE_LICENSE);
        } catch (JSONException e) {
            Assert.fail("Setting expired Software license failed with exception: " + e);
        }
    }

    /**
     * After the user-limit license and Core are installed, it creates UNWANTED_USER, who gets
     * Software access through software-users; that extra account is presumably what pushes the
     * Software user count past the license limit.
     */
    public void setUserExceededSoftwareLicense() {
        try {
            jiraSoftwareLicenseControl.delete();
            licenseControl.set(USER_EXCEEDED_SOFTWARE_LICENSE);
            licenseControl.set(VALID_CORE_LICENSE);
            createUserWithApplicationAccess(Users.UNWANTED_USER);
        } catch (JSONException e) {
            Assert.fail("Setting user limit exceeded Software license failed with exception: " + e);
        }
    }

    /**
     * Passes the "business" project type to the backdoor; createSoftwareProject differs only in
     * passing "software".
     */
    public void createBusinessProject(String name, String key, String lead) {
        backdoor().project().addProject(name, key, lead, "business");
    }

    public void createSoftwareProject(String name, String key, String lead) {
        backdoor().project().addProject(name, key, lead, "software");
    }

    /**
     * Removes both application keys from jira-users and jira-administrators, leaving the dedicated
     * groups as the source of access for test users.
     */
    private static void removeAppAccessFromDefaultGroups() {
        userController.removeApplicationAccessFromGroup(JIRA_USERS_GROUP, JIRA_CORE_APPLICATION);
        userController.removeApplicationAccessFromGroup(JIRA_USERS_GROUP, JIRA_SOFTWARE_APPLICATION);
        userController.removeApplicationAccessFromGroup(Groups.JIRA_ADMINISTRATORS, JIRA_CORE_APPLICATION);
        userController.removeApplicationAccessFromGroup(Groups.JIRA_ADMINISTRATORS, JIRA_SOFTWARE_APPLICATION);
    }

    /**
     * Exact inverse of removeAppAccessFromDefaultGroups, granting both keys back to the same two
     * groups.
     */
    private static void restoreAppAccessToDefaultGroups() {
        userController.giveGroupApplicationAccess(JIRA_USERS_GROUP, JIRA_CORE_APPLICATION);
        userController.giveGroupApplicationAccess(JIRA_USERS_GROUP, JIRA_SOFTWARE_APPLICATION);
        userController.giveGroupApplicationAccess(Groups.JIRA_ADMINISTRATORS, JIRA_CORE_APPLICATION);
        userController.giveGroupApplicationAccess(Groups.JIRA_ADMINISTRATORS, JIRA_SOFTWARE_APPLICATION);
    }

    /**
     * The host's header bar on the page the browser shows.
     */
    protected Header getHeader() {
        return navigator.bind(Header.class);
    }

    /**
     * Creates the user with its group memberships and then logs in with the username as both login
     * and password; this depends on createUser setting the password that way.
     */
    protected static void login(@Nonnull Users user) {
        createUserWithApplicationAccess(user);
        jira.quickLogin(user.getUsername(), user.getUsername());
    }

    /**
     * Creates the user first, so the extra groups are added on top of the memberships that the
     * user's constant decides.
     */
    protected static void addUserToGroups(@Nonnull Users user, String... groups) {
        createUserWithApplicationAccess(user);
        userController.addUserToGroups(user.getUsername(), groups);
    }

    /**
     * Fails fast on a null user before any server call, then creates the account and places it in
     * groups by constant.
     */
    private static void createUserWithApplicationAccess(@Nonnull Users user) {
        Assertions.notNull(user);
        final String username = user.getUsername();
        userController.createUser(username);
        // CORE, SOFTWARE and CORE_AND_SOFTWARE join jira-users plus their dedicated groups.
        // UNWANTED_USER joins only software-users. NO_APP_ACCESS matches no case, so it is created
        // in no groups and has no application access.
        switch (user) {
            case CORE:
                userController.addUserToGroups(username, JIRA_USERS_GROUP, CORE_USERS_GROUP);
                break;
            case SOFTWARE:
                userController.addUserToGroups(username, JIRA_USERS_GROUP, SOFTWARE_USERS_GROUP);
                break;
            case CORE_AND_SOFTWARE:
                userController.addUserToGroups(username, JIRA_USERS_GROUP, CORE_USERS_GROUP, SOFTWARE_USERS_GROUP);
                break;
            case UNWANTED_USER:
                userController.addUserToGroups(username, SOFTWARE_USERS_GROUP);
                break;
        }
    }
}
