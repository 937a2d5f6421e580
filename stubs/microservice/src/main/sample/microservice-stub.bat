%~d0
cd %~dp0
java -Xms64M -Xmx256M -jar %~dp0/microservice-stub.jar --spring.config.location=%~dp0/config/application.properties,%~dp0/config/contexts/Default.properties %* 
