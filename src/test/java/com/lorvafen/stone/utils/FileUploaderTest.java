/*
 * Builds multipart requests by hand and checks FileUploader. It covers form fields and repeated
 * fields, a 60 KB file, client paths cut to the file name, and an empty file input. It also covers
 * writing and deleting under the web application's directory, extension checks, and the refusal of
 * an oversized body or a request that is not multipart. The mock servlet context is rooted at a
 * TemporaryFolder, so saved files land there and are removed with it.
 */
package com.lorvafen.stone.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class FileUploaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 60 × 1024 = 61440 characters, over the 1024-byte limit used below. Its saved length is
	 * checked as well.
	 */
	private static final String BIG = new String(new char[60 * 1024]).replace('\0', 'x');

	/** a POST of multipart/form-data: name, file name (null for a form field), content, … */
	private MockHttpServletRequest request(String... parts) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The arguments come in triples: name, file name, content. A null file name leaves out the
		// filename attribute, which makes that part a plain form field.
		for (int i = 0; i < parts.length; i += 3) {
			String file = parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"";
			body.write(("--B\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"" + file + "\r\n\r\n" + parts[i + 2] + "\r\n").getBytes("UTF-8"));
		}
		// The closing boundary --B-- must follow the last part, or the body is not complete
		// multipart.
		body.write("--B--\r\n".getBytes("UTF-8"));
		// Rooting the context at the temp folder makes the "/" directory passed to FileUploader
		// resolve into that folder.
		MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + folder.getRoot()), "POST", "/upload");
		request.setContentType("multipart/form-data; boundary=B");
		request.setContent(body.toByteArray());
		return request;
	}

	@Test
	public void parsesFieldsAndFiles() throws Exception {
		// The Korean title checks UTF-8 decoding, and tag twice gives two values. none with an
		// empty file name is a file input sent without a file.
		FileUploader uploader = new FileUploader(request("title", null, "안녕", "tag", null, "a", "tag", null, "b",
				"doc", "C:\\docs\\a.txt", "text", "big", "big.bin", BIG, "none", "", ""), "/");
		assertEquals("안녕", uploader.getParameter("title"));
		assertEquals("a", uploader.getParameter("tag"));
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(uploader.getParameterValues("tag")));
		// An unknown field gives an empty array rather than null.
		assertEquals(0, uploader.getParameterValues("unknown").length);

		// doc, big and none make 3 files. The empty none is counted even though it is missing.
		assertEquals(3, uploader.getFileCount());
		// The client path C:\docs\a.txt is cut to a.txt.
		assertEquals("a.txt", uploader.getFileName(0));
		assertEquals("doc", uploader.getFieldName(0));
		assertEquals("txt", uploader.getFileExt("doc"));
		// 4 bytes, the length of "text".
		assertEquals(4, uploader.getFileSize("doc"));
		assertEquals("big.bin", uploader.getFileName("big"));
		assertEquals(BIG.length(), uploader.getFileSize("big"));
		assertFalse(uploader.isMissing("doc"));
		assertTrue(uploader.isMissing("none"));

		// saved under the web application's directory for "/", the folder
		String path = folder.getRoot().getPath() + File.separator;
		uploader.write("doc", "saved.txt");
		uploader.write("big", "big.bin");
		assertEquals("text", new String(Files.readAllBytes(new File(path, "saved.txt").toPath()), "UTF-8"));
		assertEquals(BIG.length(), new File(path, "big.bin").length());
		assertTrue(uploader.delete("saved.txt", path));
		assertFalse(new File(path, "saved.txt").exists());
	}

	@Test
	public void refusesBlockedAndUnlistedExtensions() throws Exception {
		FileUploader uploader = new FileUploader(request("page", "x.jsp", "<%%>", "doc", "a.txt", "text",
				"pic", "b.png", "png", "fake", "c.png.php", "php"), "/");
		// x.jsp is refused before any list of accepted extensions has been set.
		assertFalse(uploader.isAcceptableExts("page"));
		assertCode(FileUploaderException.NOT_ACCEPTABLE_FILE, uploader, "page");

		uploader.setAcceptableExt(new String[] {"png"});
		assertFalse(uploader.isAcceptableExts("doc"));
		assertTrue(uploader.isAcceptableExts("pic"));
		// c.png.php is judged by its last extension, so listing png does not let it through.
		assertFalse(uploader.isAcceptableExts("fake"));
		assertCode(FileUploaderException.NOT_ACCEPTABLE_FILE, uploader, "doc");
	}

	private static void assertCode(int code, FileUploader uploader, String field) {
		try {
			uploader.write(field, "out");
			fail();
		} catch (FileUploaderException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void refusesTooLargeAndNonMultipartRequests() throws Exception {
		try {
			// 61440 bytes against a 1024-byte limit must fail in the constructor with
			// TOO_LARGE_SIZE.
			new FileUploader(request("big", "big.bin", BIG), "/", 1024);
			fail();
		} catch (FileUploaderException e) {
			assertEquals(FileUploaderException.TOO_LARGE_SIZE, e.getCode());
		}
		try {
			// A request without a multipart content type is refused as well.
			new FileUploader(new MockHttpServletRequest("POST", "/upload"));
			fail();
		} catch (FileUploaderException e) {
		}
	}
}
