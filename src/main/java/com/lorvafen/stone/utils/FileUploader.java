package com.lorvafen.stone.utils;

import com.lorvafen.stone.common.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadBase;

public class FileUploader {

	private HttpServletRequest _req = null;
	private String[] acceptableExts = null;
	private String[] notAcceptableExts = {"jsv","jsw","jsp","cgi","sh","exe"}; // 예외되는 확장자 정의
	private String[] imageExts = {"jpg","gif","png"};	
	
	private List _items = null;
	private DiskFileUpload duf = null;
	private String savePath = null;
	private HashMap _hmap = null;
	private ArrayList fileItems = new ArrayList();
	
	private static String DEFAULT_CHARSET = "utf-8";
	
	
	// HttpServletRequest객체만 제공, 업로드 디렉토리는 '/', 용량은 10MB로 제한
	public FileUploader(HttpServletRequest req) throws FileUploaderException {
		this(req, "/", 10485760L);
	}
	
	// 업로드 디렉토리를 'realPath'로 설정하고, 용량은 10MB로 제한
	public FileUploader(HttpServletRequest req, String realPath) throws FileUploaderException {
		this(req, realPath, 10485760L);
	}
	
	public FileUploader(HttpServletRequest req, String realPath, long totalSize) throws FileUploaderException {
		_req = req; // 요청 정보 객체 세팅

		if (FileUpload.isMultipartContent(req)) { // multipart데이타가 맞을 경우
			duf = new DiskFileUpload(); // fileupload객체 생성
			
			duf.setSizeMax(totalSize); // 전체 데이타 제한 크기 세팅
			duf.setRepositoryPath(req.getSession().getServletContext().getRealPath(realPath)+File.separatorChar); // 업로드 디렉토리 설정
			
			duf.setSizeThreshold(50*1024);  // 50K까지는 메모리에 생성, 초과 시 하드디스크에 별도 파일 생성
			savePath = duf.getRepositoryPath() + File.separatorChar; // 저장 경로 설정

			try {
				_items = duf.parseRequest(req); // 요청 정보를 파싱
				Iterator iter = _items.iterator(); // 아이템 Iterator
				_hmap = new HashMap();
				
				FileItem item = null;
				
				while (iter.hasNext()) { // 아이템들을 루핑
					item = (FileItem) iter.next(); // 아이템 가져오기
					String fieldname = item.getFieldName(); // 필드명 객체 가져오기
					String value = null;
					if (item.isFormField()) { // 폼 필드일 경우
						value = item.getString(Config.get("charset", DEFAULT_CHARSET)); // 파라미터 String 형식으로 가져오기
					} else {
						value = item.getName(); // 파일명 스트립트 객체로 가져오기
						fileItems.add(item); // 파일 객체 지정
					}
					
					if (_hmap.containsKey(fieldname)) { // 이미 같은 필드명이 있을 경우
						ArrayList al = null; // arrayList 선언
						if (_hmap.get(fieldname) instanceof String) { // 맵에 담긴 값이 String 형식일 경우
							al = new ArrayList(); // arraylist 객체 생성
							al.add(_hmap.get(fieldname)); // 해시맵에 있는 값을 arraylist에 넣기
							al.add(value); // 파라미터로 넘겨온 값을 arraylist에 넣기
						} else { // 맵에 담긴 값이 String이 아닐 경우
							al = (ArrayList) _hmap.get(fieldname); // arraylist로 형변환하여 대입
							al.add(value); // arraylist에 값 넣기
						}
						_hmap.put(fieldname, al); // 해시맵에 arraylist객체 설정
					} else { // 같은 필드명이 없을 경우
						_hmap.put(fieldname, value); // 해시맵에 key-value로 담기
					}
				} // end of while
				
			} catch (FileUploadBase.SizeLimitExceededException le) { // 업로드 사이즈 초과 시
				throw new FileUploaderException("업로드 제한 용량 초과!!", FileUploaderException.TOO_LARGE_SIZE);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e);
				throw new FileUploaderException("예기치 못한 오류가 발생했습니다.");
			}
		} else { // not multipart form
			throw new FileUploaderException("이전폼의 enctype이 multipart/form-data으로 구성되지 않았습니다.");
		}
	}
	
	// 허용용 확장자 목록 설정
	public void setAcceptableExt(String[] exts){
		acceptableExts = exts;
	}
	
	// 차단용 확장자 목록 설정
	public void setNotAcceptableExt(String[] exts){
		notAcceptableExts = exts;
	}
	
	// Multipart Type여부
	public static boolean isMultipartContent(HttpServletRequest req) {
		return FileUpload.isMultipartContent(req);
	}

	// 파라미터 반환(String Type) - 멀티가 아닐 경우 일반 getParameter사용	
	public String getParameter(String name) {
		Object o = _hmap.get(name); // 같은 필드명이 여러 개면 첫 번째 값
		return (String) (o instanceof ArrayList ? ((ArrayList) o).get(0) : o);
	}
	
	
	// 파라미터값 설정
	public void setParameter(String name, String value) {
		setParameter((Object)name, (Object)value);
	}
	
	public void setParameter(Object name, Object value) {
		_hmap.put(name, value);
	}
	
	// 멀티 파라미터 배열 반환
	public String[] getParameterValues(String name) throws Exception {
		String[] sr = null;
		Object o = _hmap.get(name);
		if (o instanceof String) {	
			sr = new String[1];
			sr[0] = (String) o;
		} else if (o instanceof ArrayList) {
			ArrayList arr = (ArrayList) o;
			sr = new String[arr.size()];
			for(int i = 0; i < arr.size(); i++) {
				sr[i] = (String) arr.get(i);
			}

			return sr;
		} else {
			sr = new String[0];
		}
		
		return sr;
	}

	
	// 업로드 파일수 반환
	public int getFileCount() {

		return fileItems.size();
	
	}

	// index로 등록된 파일명 반환
	public String getFileName(int index) {
		//구분자
		String delimiter = "\\";
		FileItem item = (FileItem) fileItems.get(index);
		String filename = item.getName();
		
		filename = filename.substring(filename.lastIndexOf(delimiter) + 1);
		
		return filename;
	}
	
	// 업로드된 파일의 확장자 반환
	public String getFileExt(String fieldName) {
		int index = getFileIndexOf(fieldName);
		if(index == -1) return "";
		else return getFileExt(index);
	}

	
	public String getFileExt(int index) {
		FileItem item = (FileItem) fileItems.get(index);
		String ext = item.getName();
		ext = ext.substring(ext.lastIndexOf(".")+1);
		return ext;
	}

	
	// 업로드 파일명 반환
	public String getFileName(String fieldName) {
		int index = getFileIndexOf(fieldName);
		if(index == -1) return "";
		else return getFileName(index);
	}
	
	// 사이즈 반환 : fildName으로 반환
	public long getFileSize(String fieldName) {
		int index = getFileIndexOf(fieldName);
		if(index == -1) return 0;
		else return getFileSize(index);
	}
	
	// 사이즈 반환 : index로 반환
	public long getFileSize(int index) {
		FileItem item = (FileItem) fileItems.get(index);
		long fileSize = item.getSize();
		return fileSize;
	}	
	
	// index로 지정된 필드명 반환
	public String getFieldName(int index) {
		FileItem item = (FileItem) fileItems.get(index);
		String fieldname = item.getFieldName();
		return fieldname;
	}
	
	// fieldName에 해당하는 파일이 누락되었는가
	public boolean isMissing(String fieldName) {
		int index = getFileIndexOf(fieldName);
		return index == -1 || isMissing(index);
	}
	
	// index에 해당하는 파일이 누락되었는가
	public boolean isMissing(int index) {
		FileItem item = (FileItem) fileItems.get(index);
		if (item.getName().length() == 0) return true;
		else return false;
	}

	// fildName의 확장자 체크
	public boolean isAcceptableExts(String fieldName) {
		int index = getFileIndexOf(fieldName);
		return index != -1 && isAcceptableExts(index);
	}
	
	// indx의 확장자 체크
	public boolean isAcceptableExts(int index) {
		String filename = getFileName(index);
		if (notAcceptableExts != null) {
			for(int i=0; i<notAcceptableExts.length; i++){
				if (filename.toLowerCase().indexOf("."+notAcceptableExts[i]) > -1){
					return false;
				}
			}
		}
		
		// 허용용 확장자 목록이 존재할 시 처리
		if(acceptableExts != null){
			for(int i=0; i<acceptableExts.length; i++){
				if (filename.toLowerCase().endsWith("."+acceptableExts[i])){
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	// fildName의 확장자 체크
	public boolean isImageExts(String fieldName) {
		int index = getFileIndexOf(fieldName);
		return index != -1 && isImageExts(index);
	}
	
	// indx의 확장자 체크
	public boolean isImageExts(int index) {
		String tmpExt = getFileExt(index);
		for(int i=0; i<imageExts.length; i++){
			if (tmpExt.equalsIgnoreCase(imageExts[i])){
				return true;
			}
		}
		return false;
	}	
	
	
	// 지정한 인덱스의 파일을 특정 위치에 저장
	public void write(int index, String destfile) {
		if (savePath == null || savePath.equals("")) {
			throw new FileUploaderException("업로드 디렉토리가 지정되지 않았습니다.", FileUploaderException.NO_DEFINED_PATH);
		} else { // 지정된 경로 존재할 경우
			File savepath = new File(savePath); // 파일 객체 생성
			
			if (savepath.isDirectory() == false) {
				savepath.mkdirs();
			}
			
			if (isAcceptableExts(index) == false){
				throw new FileUploaderException("차단된 확장자 입니다.", FileUploaderException.NOT_ACCEPTABLE_FILE);
			}

			// 차단용 확장자 목록 처리
			if (notAcceptableExts != null) {
				for(int i=0; i<notAcceptableExts.length; i++){
					if (destfile.toLowerCase().indexOf("."+notAcceptableExts[i]) > -1){
						throw new FileUploaderException("차단된 확장자 입니다.", FileUploaderException.NOT_ACCEPTABLE_FILE);
					}
				}			
			}
			
			
			try {
				if (destfile.length() > 0) { // 파일명으로 지정된 값이 있을 경우
					File destFile = new File(savePath+destfile); // 설정된 저장 경로와 파일명으로 파일 생성
					FileItem item = (FileItem) fileItems.get(index); 
					item.write(destFile);
				}
				
			} catch (FileUploadBase.SizeLimitExceededException e) { // 아이템 하나의 크기 제한 초과일 경우
				throw new FileUploaderException("파일 사이즈가 제한된 크기보다 큽니다.", FileUploaderException.TOO_LARGE_SIZE);
			} catch (Exception e) {
				e.printStackTrace();
				throw new FileUploaderException(e.getMessage(), FileUploaderException.SYSTEM_ERROR);
			}
		}
	}
	
	// 지정한 필드명의 파일을 특정 위치에 저장
	public void write(String fieldName, String destfile) {
		int index = getFileIndexOf(fieldName);
		if(index == -1) {
			throw new FileUploaderException("업로드할 ["+fieldName+"]필드를 찾을수 없습니다.");
		} else {
			write(index, destfile);
		}
	}

	
	// 지정한 fieldName의 index를 반환 (없으면 -1)
	private int getFileIndexOf(String findStr) {
		for(int i=0; i<fileItems.size(); i++) {
			FileItem item = (FileItem) fileItems.get(i);
			if(item.getFieldName().equals(findStr)) return i;
		}
		return -1;
	}

	
	// Request - Fileuploader 통합
	public HttpServletRequest getRequest() {
		return _req;
	}

	// Fileuploader에서 사용한 Hashmap 반환
	public Map getMap() {
		return _hmap;
	}
	
	//set UploadPath
	public void setUploadPath(String path){
		this.savePath = path;
	}
	
	public String getUploadPath(){
		return savePath;
	}
	
	// 파일 삭제
		public boolean delete(String datafileName, String path) throws Exception{
			boolean isDel = false;
			
			File delFile = new File(path, datafileName);
			
			if(delFile.isFile()){
				isDel = delFile.delete();
			}
			
			return isDel;
		}
}
