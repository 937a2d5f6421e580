%~d0
cd %~dp0
java -Xms32M -Xmx128M -cp "sample_job.jar;../lib/*" org.talend.ipaas.stub.job.SampleJob %*
