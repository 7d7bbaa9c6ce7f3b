package com.calmenia.mbc.task.catalogAllUsersLoader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

// TODO(#13): parse the downloaded all-users catalog XML into the all-users tables, publishing progress on the task.
class CatalogAllUsersParser {

    CatalogAllUsersParser(CatalogAllUsersLoaderTask task) {
    }

    void parse(String xmlFilePath) throws XmlPullParserException, IOException {
    }
}
