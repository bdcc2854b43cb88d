/*
 * Gives a small plain-text HTTP front to the framework. GET lists user rows, reads or stores one
 * value through SafeCookie, or prints the timings that MethodTrafficHandler has gathered. POST
 * adds names through a proxied UserService, so all are inserted or none, or it saves a multipart
 * upload and echoes its form fields. Each branch chooses its work by comparing the servlet path
 * exactly. It calls answer before printing, and any path not matched in that method gets 405.
 */
package example;

import com.lorvafen.stone.common.Config;
import com.lorvafen.stone.common.MethodTraffic;
import com.lorvafen.stone.common.MethodTrafficHandler;
import com.lorvafen.stone.exception.TransactionError;
import com.lorvafen.stone.security.SafeCookie;
import com.lorvafen.stone.utils.FileUploader;
import com.lorvafen.stone.utils.FileUploaderException;
import com.lorvafen.stone.utils.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET /users, POST /users, POST /upload, GET /cookie and GET /traffic, answered in plain text.
 */
public class ExampleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Sets the content type before getWriter, because the servlet API fixes the writer's character
	 * encoding when the writer is first obtained.
	 */
	private static PrintWriter answer(HttpServletResponse response) throws IOException {
		response.setContentType("text/plain; charset=utf-8");
		return response.getWriter();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getServletPath();
		// Paths are compared exactly. /upload on GET and /cookie on POST both fall through to 405.
		if (path.equals("/users")) {
			PrintWriter out = answer(response);
			// Rows are Param maps keyed by column name as the statements return them, hence the
			// upper-case ID and NAME keys.
			for (Param row : new UserService().list()) out.println(row.get("ID") + "\t" + row.get("NAME"));
		} else if (path.equals("/cookie")) {
			PrintWriter out = answer(response);
			// Built from both request and response, so it can read the cookie that came in and
			// write a new one out.
			SafeCookie cookie = new SafeCookie(request, response);
			String key = request.getParameter("key");
			String value = request.getParameter("value");
			// A value parameter makes this a store. Without one, the key is only read. A missing
			// key parameter is passed on as null.
			if (value != null) {
				cookie.set(key, value);
				out.println("stored " + key + "=" + value);
			} else {
				out.println(key + "=" + cookie.get(key));
			}
		} else if (path.equals("/traffic")) {
			PrintWriter out = answer(response);
			// One line per timed method, for example "UserService.addAll", its count, then min,
			// max and average in milliseconds.
			for (MethodTraffic traffic : MethodTrafficHandler.getList()) {
				out.println(traffic.getMethod().getDeclaringClass().getSimpleName() + "." + traffic.getMethod().getName()
						+ "\tcount " + traffic.getCount() + "\tmin " + traffic.getMin() + "ms\tmax " + traffic.getMax()
						+ "ms\taverage " + traffic.getAverage() + "ms");
			}
		} else {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getServletPath().equals("/users")) {
			// Must run before the first parameter is read, or the encoding no longer applies. It
			// falls back to utf-8 when the charset key is absent.
			request.setCharacterEncoding(Config.get("charset", "utf-8"));
			String[] names = request.getParameterValues("name");
			PrintWriter out = answer(response);
			// getParameterValues gives null when no name field was sent. That is answered with 400
			// before any insert is tried.
			if (names == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				out.println("no name given");
				return;
			}
			try {
				// Through the proxy, the @Transactionable addAll runs its inserts as one unit. A
				// TransactionError means none were kept, and the reply is 409.
				UserService service = new UserService().toProxyInstance();
				service.addAll(names);
				out.println("added " + String.join(", ", names));
			} catch (TransactionError e) {
				response.setStatus(HttpServletResponse.SC_CONFLICT);
				out.println("none added: " + e.getMessage());
			}
		} else if (request.getServletPath().equals("/upload")) {
			// Creates the target directory under the web application's real path, because
			// FileUploader writes into the directory it is given.
			new File(getServletContext().getRealPath("/upload")).mkdirs();
			PrintWriter out = answer(response);
			try {
				FileUploader uploader = new FileUploader(request, "/upload");
				// Records which fields carried files, so the second loop prints only plain form
				// fields. An empty file input is recorded before the isMissing skip, so it is left
				// out of both lists.
				Set<String> fileFields = new HashSet<String>();
				for (int i = 0; i < uploader.getFileCount(); i++) {
					fileFields.add(uploader.getFieldName(i));
					if (uploader.isMissing(i)) continue;
					// Saved under the client's file name, which getFileName has already cut to its
					// last part, e.g. a.txt.
					uploader.write(i, uploader.getFileName(i));
					out.println("file " + uploader.getFieldName(i) + ": " + uploader.getFileName(i) + ", " + uploader.getFileSize(i) + " bytes");
				}
				for (Object field : uploader.getMap().keySet()) {
					if (fileFields.contains(field)) continue;
					out.println("field " + field + ": " + String.join(", ", uploader.getParameterValues((String) field)));
				}
			} catch (FileUploaderException e) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				out.println(e.getMessage());
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}
}
