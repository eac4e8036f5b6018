@echo off
rem Fallback start of the extracted launcher. The bundle bootstrap sets JAVA_HOME to the Java it runs on.
"%JAVA_HOME%\bin\java" -cp "%~dp0..\lib\*" com.dallero.launcher.LauncherBootstrap %*
