/*
 * Tests CatalogAllUsersParser on XML written to a temporary file, then reads back the object,
 * sublevel, catalog and user rows it stores, plus the progress it reports. The anonymous task
 * overrides publish to record each report as position:stepTotal/filePosition, and parse hands that
 * task to the parser.
 */
package com.calmenia.mbc.task.catalogAllUsersLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calmenia.mbc.data.CatalogAllUsersBean;
import com.calmenia.mbc.data.ObjectAllUsersBean;
import com.calmenia.mbc.data.SublevelAllUsersBean;
import com.calmenia.mbc.data.UserBean;
import com.calmenia.mbc.data.XmlUserBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogAllUsersParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final List<String> progress = new ArrayList<>();
    final CatalogAllUsersLoaderTask task = new CatalogAllUsersLoaderTask() {
        @Override
        public void publish(int step, int position, int stepTotal, int filePosition) {
            progress.add(position + ":" + stepTotal + "/" + filePosition);
        }
    };

    void parse(String xml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        new CatalogAllUsersParser(task).parse(file.getPath());
    }

    @Test
    public void countsOffersPerLevelAndKeepsEachUsersEntry() throws Exception {
        // b, s and x each hold four counts for types T1 to T4, one list per user entry.
        parse("<ALL_USERS objects='2'><CATALOG reference='C1' name='Cars'><SUBLEVEL reference='S1' name='Ferrari'>"
                + "<OBJECT reference='O1' name='F40'><u e='ann@x.org' p='Ann' a='https://h/ann.jpg' b='0,2,0,1' s='0,0,0,0' x='1,0,0,0' pb='12,50' nb='mint &amp; &quot;boxed&quot;'/>"
                + "<u e='bob@x.org' b='0,1,0,0'/></OBJECT>"
                + "<OBJECT reference='O2' name='Enzo'><u e='bob@x.org' p='Bob' s='3,0,0,0'/></OBJECT>"
                + "</SUBLEVEL></CATALOG></ALL_USERS>");

        // Enzo comes first in this fetch, so F40 is at index 1.
        ObjectAllUsersBean f40 = ObjectAllUsersBean.fetchFromSublevelReference("S1").get(1);
        // To buy counts the two users who offer it, not their copies, and joins their types (T2
        // from both, T4 from ann); none sell, and only ann exchanges T1.
        assertEquals("2 T2,T4 0  1 T1", f40.nb_object_to_buy + " " + f40.type_buy + " " + f40.nb_object_to_sold + " " + f40.type_sold + " " + f40.nb_object_to_exchange + " " + f40.type_exchange);
        List<XmlUserBean> users = XmlUserBean.parse(f40.xml_users);
        XmlUserBean ann = users.get(0);
        // The user entry is kept whole, with &amp; and &quot; read back as & and a double quote.
        assertEquals("ann@x.org Ann https://h/ann.jpg 2 1 1 12,50 mint & \"boxed\"", ann.sEmail + " " + ann.sPseudo + " " + ann.sUrlAvatar + " "
                + ann.nToBuyT2 + " " + ann.nToBuyT4 + " " + ann.nToExchangeT1 + " " + ann.sPriceToBuy + " " + ann.sNoteToBuy);
        // bob's first entry has no p or a, giving an empty pseudo and a null avatar URL.
        assertEquals("bob@x.org  null", users.get(1).sEmail + " " + users.get(1).sPseudo + " " + users.get(1).sUrlAvatar);

        SublevelAllUsersBean sublevel = SublevelAllUsersBean.fetchFromSublevelReference("S1").get(0);
        CatalogAllUsersBean catalog = CatalogAllUsersBean.fetchFromCatalogReference("C1");
        // Enzo's single seller adds to_sold 1 alongside F40's counts, and nb_object counts both
        // objects.
        assertEquals("Cars 2 1 1 2", sublevel.catalogName + " " + sublevel.nb_object_to_buy + " " + sublevel.nb_object_to_sold + " " + sublevel.nb_object_to_exchange + " " + sublevel.nb_object);
        assertEquals("2 1 1", catalog.nb_object_to_buy + " " + catalog.nb_object_to_sold + " " + catalog.nb_object_to_exchange);
        // One user row each, with the first entry's pseudo
        List<UserBean> all = UserBean.fetchAll();
        // bob's later p='Bob' on Enzo does not replace the empty pseudo from his first entry.
        assertEquals("ann@x.org Ann, bob@x.org ", all.get(0).sEmail + " " + all.get(0).sPseudo + ", " + all.get(1).sEmail + " " + all.get(1).sPseudo);
        // One report per object: the counts run 1/2 and 2/2 against objects='2', and the last
        // position reaches 100.
        assertEquals(List.of("61:1/2", "100:2/2"), progress);
    }

    @Test
    public void unreadableFileLeavesThePreviousData() throws Exception {
        parse("<ALL_USERS objects='1'><CATALOG reference='C1' name='Cars'><SUBLEVEL reference='S1'><OBJECT reference='O1'/></SUBLEVEL></CATALOG></ALL_USERS>");
        // Truncated XML throws XmlPullParserException; the C1 catalog and its single object from
        // the first parse stay stored.
        assertThrows(XmlPullParserException.class, () -> parse("<ALL_USERS objects='1'><CATALOG reference='C2'><SUBLEVEL reference='S2'>"));
        assertEquals("C1", CatalogAllUsersBean.fetchAll().get(0).reference);
        assertEquals(1, ObjectAllUsersBean.fetchAll().size());
    }
}
